/*
 * Tests what BusinessActivity does with a download started in its WebView. The download listener
 * opens a create-document picker. The picker's result, under request code 43, streams the export
 * from the server into the chosen document, and a dialog then reports the outcome. A provider
 * registered in open() backs each chosen URI with a cache file and records every deleteDocument
 * call in the static deleted list. The provider and the session cookie are set up before the
 * Screen is built, so the activity meets both from its first launch.
 */
package com.seldano.business;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.webkit.CookieManager;
import com.seldano.Loopback;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
  private static final String EXPORT = "https://www.pos-workspace.example/business.php?page=export&range=month";
  private static final Uri DOCUMENT = Uri.parse("content://documents.test/sales.csv");
  /**
   * This list is static because Robolectric creates the provider instance from its class, so the
   * test can only reach what the provider records through a static; open() clears it so each test
   * counts from zero.
   */
  private static final List<String> deleted = new ArrayList<>();
  private Loopback server;
  private Screen screen;

  /** The document picker's provider: the chosen document is a file in the cache. */
  public static class Documents extends ContentProvider {
    static File file(Uri uri) { return new File(RuntimeEnvironment.getApplication().getCacheDir(), uri.getLastPathSegment()); }
    @Override public boolean onCreate() { return true; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
      return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }
    /**
     * DocumentsContract.deleteDocument reaches a provider through call(), with method
     * android:deleteDocument and the URI in extras under "uri". Each call is logged as "method
     * uri" and its backing file is removed.
     */
    @Override public Bundle call(String method, String arg, Bundle extras) {
      Uri uri = extras.getParcelable("uri", Uri.class);
      deleted.add(method + " " + uri);
      file(uri).delete();
      return null;
    }
    /**
     * The remaining operations are not used by these tests and answer null or zero.
     */
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  @Before public void open() throws Exception {
    server = new Loopback();
    deleted.clear();
    // Registers the provider under the authority of DOCUMENT, so the activity's writes to that URI
    // land in the cache file.
    Robolectric.setupContentProvider(Documents.class, "documents.test");
    // The export test asserts that this exact cookie arrives with the export request.
    CookieManager.getInstance().setCookie("https://www.pos-workspace.example", "session=export-1");
    screen = new Screen();
  }

  @After public void close() {
    server.close();
  }

  /**
   * Fires the page's download listener as if it offered sales.csv (text/csv, 12 bytes). Returns
   * the picker intent the activity started for result, or null when it started none, which is how
   * a refused download shows.
   */
  private Intent download(String url) {
    screen.page().getDownloadListener().onDownloadStart(url, "agent", "attachment; filename=sales.csv", "text/csv", 12);
    var started = shadowOf(screen.activity).getNextStartedActivityForResult();
    return started == null ? null : started.intent;
  }

  /**
   * Hands DOCUMENT back as the picker result and then polls until a dialog other than the previous
   * one appears, because the save finishes asynchronously. Returns that dialog's message.
   */
  private String save(BusinessActivity activity) throws Exception {
    var before = ShadowAlertDialog.getLatestAlertDialog();
    activity.onActivityResult(43, Activity.RESULT_OK, new Intent().setData(DOCUMENT));
    Screen.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
    return Screen.notice();
  }

  @Test public void exportIsStreamedToTheChosenDocumentWithTheSession() throws Exception {
    server.answer("/business.php?page=export&range=month", 200, "text/csv; charset=utf-8", "sku,sold\nA-1,4\n");
    Intent picker = download(EXPORT);
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
    assertEquals("sales.csv", picker.getStringExtra(Intent.EXTRA_TITLE));
    assertEquals("Export saved to your selected location.", save(screen.activity));
    assertEquals("sku,sold\nA-1,4\n", Files.readString(Documents.file(DOCUMENT).toPath()));
    assertEquals("session=export-1", server.to("/business.php?page=export&range=month").get(0).cookie());
  }

  /**
   * The stock page and the admin.php export both start no picker. The first real export opens one,
   * and a second export while that picker is pending is refused with a notice.
   */
  @Test public void onlyOneBusinessExportAtATime() {
    assertNull(download("https://www.pos-workspace.example/business.php?page=stock"));
    assertEquals("This download is not a Business export.", Screen.notice());
    assertNull(download("https://www.pos-workspace.example/admin.php?page=export"));
    assertNotNull(download(EXPORT));
    assertNull(download(EXPORT));
    assertEquals("Finish the current export before starting another.", Screen.notice());
  }

  @Test public void failedExportsDeleteTheDocument() throws Exception {
    // Each reply is a status and a content type. A 302 and an HTML 200 both end as an expired
    // session.
    String[][] replies = {{"302", "text/html"}, {"200", "text/html"}};
    for (String[] reply : replies) {
      server.answer("/business.php?page=export&range=month", Integer.parseInt(reply[0]), reply[1], "<p>Sign in</p>");
      download(EXPORT);
      assertTrue(save(screen.activity).startsWith("Export could not be saved. Session expired"));
    }
    // 100,000,001 bytes is one byte over 100,000,000, and the activity reports that as exceeding
    // 100 MB.
    server.answer("/business.php?page=export&range=month", 200, "application/json", new byte[100_000_001]);
    download(EXPORT);
    assertEquals("Export could not be saved. Export exceeds 100 MB. Narrow the date range and retry.", save(screen.activity));
    // One deletion for each failed save: the two session failures plus the oversized export make
    // three.
    assertEquals(3, deleted.size());
    assertEquals("android:deleteDocument " + DOCUMENT, deleted.get(0));
    assertFalse(Documents.file(DOCUMENT).exists());
  }

  /**
   * After recreate, the picker result reaches a new activity instance, so the pending export must
   * be kept across recreation for the save through recreated to succeed.
   */
  @Test public void pendingExportSurvivesRecreation() throws Exception {
    server.answer("/business.php?page=export&range=month", 200, "text/csv", "sku\n");
    download(EXPORT);
    screen.controller.recreate();
    BusinessActivity recreated = screen.controller.get();
    assertNotSame(screen.activity, recreated);
    assertEquals("Export saved to your selected location.", save(recreated));
  }
}
