/*
 * Tests the in-app update flow against a release JSON and an APK served at fixed paths.
 * Updates.download checks the size, the SHA-256, the package and the signer, then caches the
 * archive as verified-update.apk, which the installer opens through the app's content provider.
 * Each test packs a real archive with aapt from the project manifest, with the version code and
 * package swapped in, and signs it with apksigner using a PKCS12 key. open() generates that key
 * once under target and, before each test, sets the installed package's signatures to its
 * certificate, so a matching update passes. The PlainApkReads shadow lets the signature check read
 * files on the JVM.
 */
package com.seldano.business;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.incremental.IncrementalManager;
import com.seldano.Loopback;
import com.seldano.app.Updates;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdatesTest.PlainApkReads.class)
public class UpdatesTest {
  private static final String RELEASE = "/downloads/business-release.json";
  private static final String APK = "/downloads/kahera-business.apk";
  /**
   * The key is generated once and reused; if the file is deleted, open() creates a new one.
   */
  private static final File KEYS = new File("target/update-signer.p12");
  private Loopback server;

  /** The installed app is signed with the release key that signs the updates. */
  @Before public void open() throws Exception {
    server = new Loopback();
    if (!KEYS.exists()) run("keytool", "-genkeypair", "-keystore", KEYS.getPath(), "-storetype", "PKCS12",
        "-storepass", "kahera", "-alias", "release", "-dname", "CN=Kahera release", "-keyalg", "RSA", "-validity", "365");
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (var in = new FileInputStream(KEYS)) { keys.load(in, "kahera".toCharArray()); }
    // The installed package is given the release certificate, so an update signed with the same
    // key counts as matching.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.seldano.business")
        .signatures = new Signature[] {new Signature(keys.getCertificate("release").getEncoded())};
  }

  @After public void close() {
    server.close();
  }

  /** An archive of this app as aapt packs it, under the given version code and package, signed as released. */
  private static byte[] apk(int versionCode, String packageName) throws Exception {
    Path folder = Files.createTempDirectory("update");
    File manifest = folder.resolve("AndroidManifest.xml").toFile(), out = folder.resolve("update.apk").toFile();
    // The swaps need the manifest to contain versionCode="7" and the package attribute word for
    // word; if either text differs, replace leaves it unchanged.
    Files.writeString(manifest.toPath(), Files.readString(Path.of("src/main/AndroidManifest.xml"))
        .replace("versionCode=\"7\"", "versionCode=\"" + versionCode + "\"")
        .replace("package=\"com.seldano.business\"", "package=\"" + packageName + "\""));
    run("aapt", "package", "-f", "-M", manifest.getPath(), "-S", "src/main/res",
        "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath());
    // Disabling v4 signing stops apksigner from writing a separate .idsig file beside the archive.
    run("apksigner", "sign", "--ks", KEYS.getPath(), "--ks-pass", "pass:kahera", "--v4-signing-enabled", "false", out.getPath());
    return Files.readAllBytes(out.toPath());
  }

  private static void run(String... command) throws Exception {
    // inheritIO shows the tool's output, and any nonzero exit fails the test.
    assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
  }

  /**
   * Robolectric's JVM refuses the memory-mapped reads of Android's APK signature check; the plain
   * reads it takes for incremental files stand in.
   */
  @Implements(value = IncrementalManager.class, isInAndroidSdk = false)
  public static class PlainApkReads {
    @Implementation protected static boolean isIncrementalFileFd(FileDescriptor fd) {
      return true;
    }
  }

  /**
   * Builds release metadata matching apk in size and SHA-256 and registers it with the archive at
   * their paths. The JSON is returned so a test can change one field and serve it again.
   */
  private JSONObject release(int versionCode, byte[] apk) throws Exception {
    JSONObject release = new JSONObject().put("package", "com.seldano.business").put("version_code", versionCode)
        .put("version", "1.7.0").put("size_bytes", apk.length)
        .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk)))
        .put("download_url", "https://updates.example/downloads/kahera-business.apk");
    server.answer(RELEASE, 200, "application/json", release.toString()).answer(APK, 200, "application/octet-stream", apk);
    return release;
  }

  /**
   * Clicks the More item and polls until a dialog newer than the previous one appears, then
   * returns it.
   */
  private static AlertDialog check(Screen screen) throws Exception {
    AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
    screen.more("Check for app update");
    Screen.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private static File cached() {
    return new File(RuntimeEnvironment.getApplication().getCacheDir(), "verified-update.apk");
  }

  @Test public void verifiedUpdateOpensTheInstallerOnTheAppsProvider() throws Exception {
    byte[] apk = apk(8, "com.seldano.business");
    release(8, apk);
    Screen screen = new Screen();
    AlertDialog offer = check(screen);
    assertEquals("Business update available", shadowOf(offer).getTitle().toString());
    offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    screen.answer("true");
    // Two page scripts are answered true before the installer starts; the second is recognised by
    // its text ending in ": false".
    Screen.await(() -> screen.page().getLastEvaluatedJavascript().endsWith(": false"));
    screen.answer("true");
    Intent install = shadowOf(screen.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals(Uri.parse("content://com.seldano.business.updates/verified-update.apk"), install.getData());
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    var resolver = screen.activity.getContentResolver();
    assertEquals("application/vnd.android.package-archive", resolver.getType(install.getData()));
    try (var in = resolver.openInputStream(install.getData())) { assertArrayEquals(apk, in.readAllBytes()); }
  }

  @Test public void downloadRejectsWhatDoesNotMatch() throws Exception {
    var context = RuntimeEnvironment.getApplication();
    byte[] apk = apk(8, "com.seldano.business");
    // A hash of 64 zeros does not match the archive, so the download is refused with the
    // verification message.
    server.answer(RELEASE, 200, "application/json", release(8, apk).put("sha256", "0".repeat(64)).toString());
    assertEquals("Update verification failed. Nothing was installed.",
        assertThrows(SecurityException.class, () -> Updates.download(context)).getMessage());
    // A size one byte larger than the archive is also refused, and nothing is left cached.
    server.answer(RELEASE, 200, "application/json", release(8, apk).put("size_bytes", apk.length + 1).toString());
    assertThrows(SecurityException.class, () -> Updates.download(context));
    assertFalse(cached().exists());
    // Same signer under another package is refused with the signer-or-package message.
    release(8, apk(8, "com.other.app"));
    assertEquals("Update signer or package mismatch. Nothing was installed.",
        assertThrows(SecurityException.class, () -> Updates.download(context)).getMessage());
    assertFalse(cached().exists());
    release(8, apk);
    // Changing the installed signature to other bytes makes the update's signer no longer match.
    shadowOf(context.getPackageManager()).getInternalMutablePackageInfo("com.seldano.business").signatures =
        new Signature[] {new Signature("0a0b")};
    assertThrows(SecurityException.class, () -> Updates.download(context));
    assertFalse(cached().exists());
  }

  @Test public void checkTellsLatestAndErrorsOneAtATime() throws Exception {
    byte[] apk = apk(7, "com.seldano.business");
    JSONObject same = release(7, apk);
    Screen screen = new Screen();
    assertEquals("You have the latest Business app.", shadowOf(check(screen)).getMessage().toString());
    String failed = "Cannot check for updates. Connect to the internet and retry.";
    // Copies of the current release with a foreign package or another download host give the same
    // generic failure as a 404.
    for (JSONObject wrong : new JSONObject[] {new JSONObject(same.toString()).put("package", "com.other.app"),
        new JSONObject(same.toString()).put("download_url", "https://elsewhere.example/kahera-business.apk")}) {
      server.answer(RELEASE, 200, "application/json", wrong.toString());
      assertEquals(failed, shadowOf(check(screen)).getMessage().toString());
    }
    server.answer(RELEASE, 404, "text/plain", "");
    assertEquals(failed, shadowOf(check(screen)).getMessage().toString());
    // The latch keeps the first check from finishing until countDown, so the second check meets
    // the in-progress dialog.
    server.hold = new CountDownLatch(1);
    screen.more("Check for app update");
    assertEquals("An update check is already in progress.", shadowOf(check(screen)).getMessage().toString());
    server.hold.countDown();
  }

  @Test public void resumedAppAnnouncesEachNewVersionOnce() throws Exception {
    release(8, apk(8, "com.seldano.business"));
    Screen screen = new Screen();
    // Resuming starts a check on its own, and a newer version shows one toast and one labelled
    // view.
    Screen.await(() -> ShadowToast.shownToastCount() == 1);
    assertEquals("Business 1.7.0 is available. Open app tools to review.", ShadowToast.getTextOfLatestToast());
    assertEquals(1, screen.labelled("New Business update available. Open app tools to review.").size());
    screen.controller.pause();
    // Twenty minutes of looper time while paused must not start another check.
    ShadowLooper.idleMainLooper(20, TimeUnit.MINUTES);
    assertEquals(1, server.to(RELEASE).size());
    screen.controller.resume();
    // Resuming checks again, but the same version 8 must not be announced twice.
    Screen.await(() -> server.to(RELEASE).size() == 2);
    // The sleep and the idle give a result posted from the background time to show a toast before
    // the count is taken.
    Thread.sleep(100);
    ShadowLooper.idleMainLooper();
    assertEquals(1, ShadowToast.shownToastCount());
  }
}
