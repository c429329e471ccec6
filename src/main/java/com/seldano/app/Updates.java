/*
 * Reads a release descriptor for the installed build and, on request, downloads and verifies the
 * matching APK. check fetches the JSON and requires a fixed package, download address, digest
 * format and size bounds. It then adds available and installed fields by comparing the
 * descriptor's version_code with the installed one. download repeats check, fetches the APK under
 * a size cap and checks its length and SHA-256 against the descriptor. It writes the file to the
 * cache and requires the archive's package, version code and signatures to match the installed app
 * before returning a content URI.
 */
package com.seldano.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

public final class Updates {
  /**
   * Shared prefix for the descriptor and APK names; check requires the descriptor's download_url
   * to equal it plus the APK name.
   */
  private static final String BASE = "https://updates.example/downloads/";

  /**
   * Redirects are not followed, so only a direct 200 reply is read. The limit is checked before
   * each write: with limit 64_000 and full 16 384-byte reads, the fourth chunk would bring the
   * total to 65 536 and throws.
   */
  private static byte[] fetch(String url, int limit) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setConnectTimeout(15000); c.setReadTimeout(30000); c.setInstanceFollowRedirects(false);
    try {
      if (c.getResponseCode() != 200) throw new IOException("The update service is unavailable. Try again later.");
      try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
        byte[] b = new byte[16384]; int n; while ((n = in.read(b)) != -1) {
          if (out.size() + n > limit) throw new IOException("Update exceeds the download limit.");
          out.write(b, 0, n);
        }
        return out.toByteArray();
      }
    } finally { c.disconnect(); }
  }

  public static JSONObject check(Context context) throws Exception {
    boolean business = context.getPackageName().contains("business");
    JSONObject descriptor = new JSONObject(new String(fetch(
        BASE + (business ? "business-release.json" : "release.json"), 64_000), StandardCharsets.UTF_8));
    String expectedPackage = business ? "com.seldano.business" : "com.seldano.app";
    String expectedApk = business ? "kahera-business.apk" : "kahera-pos.apk";
    if (!expectedPackage.equals(descriptor.getString("package"))
        || !descriptor.getString("sha256").matches("[a-f0-9]{64}")
        || !descriptor.getString("download_url").equals(BASE + expectedApk)
        || descriptor.getLong("size_bytes") < 1 || descriptor.getLong("size_bytes") > 30_000_000)
      throw new IOException("Invalid official release information.");
    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    // getLongVersionCode exists from Android P; older releases use the int versionCode.
    long current = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    // available is true only when the descriptor's version_code is greater than the installed one.
    return descriptor.put("available", descriptor.getLong("version_code") > current).put("installed", info.versionName);
  }

  public static Uri download(Context context) throws Exception {
    JSONObject release = check(context);
    if (!release.getBoolean("available")) throw new IOException("You already have the latest version.");
    byte[] apk = fetch(BASE + (context.getPackageName().contains("business")
        ? "kahera-business.apk" : "kahera-pos.apk"), 30_000_000);
    StringBuilder digest = new StringBuilder();
    // Lowercase two-digit hex, the same form the descriptor's sha256 must match.
    for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) digest.append(String.format(Locale.US, "%02x", b));
    if (apk.length != release.getLong("size_bytes") || !MessageDigest.isEqual(
        digest.toString().getBytes(), release.getString("sha256").getBytes()))
      throw new SecurityException("Update verification failed. Nothing was installed.");

    File target = new File(context.getCacheDir(), "verified-update.apk");
    // The file is synced to disk before the package manager reads it.
    try (FileOutputStream out = new FileOutputStream(target)) { out.write(apk); out.getFD().sync(); }
    PackageInfo incoming = context.getPackageManager()
        .getPackageArchiveInfo(target.getAbsolutePath(), PackageManager.GET_SIGNATURES);
    PackageInfo installed = context.getPackageManager()
        .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
    // Any mismatch deletes the file, so no unverified archive stays in the cache.
    if (incoming == null || !context.getPackageName().equals(incoming.packageName)
        || incoming.versionCode != release.getLong("version_code")
        || !Arrays.equals(incoming.signatures, installed.signatures)) {
      target.delete();
      throw new SecurityException("Update signer or package mismatch. Nothing was installed.");
    }
    // Served through the app's own content provider.
    return Uri.parse("content://" + context.getPackageName() + ".updates/verified-update.apk");
  }
}
