/*
 * Builds BusinessActivity through setup(), which drives create, start and resume, and gives tests
 * handles on its WebView, its bridge and its dialogs. The WebView is found by tag through
 * controller.get(), so it follows a recreated activity, while the activity field keeps the first
 * instance. Most helpers drain the main looper after acting, so dialogs and posted work exist
 * before a test checks them.
 */
package com.seldano.business;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.PopupMenu;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWebView;

/** BusinessActivity started as the launcher starts it, with what tests do to its page. */
final class Screen {
  final ActivityController<BusinessActivity> controller = Robolectric.buildActivity(BusinessActivity.class).setup();
  final BusinessActivity activity = controller.get();

  WebView web() {
    // Goes through controller.get() and not activity, so after recreate it finds the new
    // instance's WebView.
    return controller.get().getWindow().getDecorView().findViewWithTag("kahera-business-web");
  }

  ShadowWebView page() {
    return shadowOf(web());
  }

  /** The object the page reaches as KaheraBusiness. */
  BusinessActivity.Bridge bridge() {
    return (BusinessActivity.Bridge) page().getJavascriptInterface("KaheraBusiness");
  }

  /** The page at url has started loading, as the WebView reports it. */
  Screen at(String url) {
    web().loadUrl(url);
    // onPageStarted is called by hand so the activity's client learns of the navigation as it
    // would from a running WebView.
    web().getWebViewClient().onPageStarted(web(), url, null);
    return this;
  }

  /** The page's answer to the script last evaluated. */
  void answer(String result) {
    // Completes the callback of the most recent evaluateJavascript, then drains the looper so work
    // posted in reply runs.
    page().getLastEvaluatedJavascriptCallback().onReceiveValue(result);
    ShadowLooper.idleMainLooper();
  }

  /**
   * Opens the header's More popup and clicks every item whose title equals choice; if none
   * matches, nothing is clicked.
   */
  void more(String choice) {
    // More is the header's last button.
    ViewGroup header = (ViewGroup) ((ViewGroup) web().getParent()).getChildAt(0);
    header.getChildAt(header.getChildCount() - 1).performClick();
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    for (int i = 0; i < popup.getMenu().size(); i++) {
      MenuItem item = popup.getMenu().getItem(i);
      if (item.getTitle().toString().equals(choice)) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
    }
    ShadowLooper.idleMainLooper();
  }

  /** The views whose text or description is label. */
  List<View> labelled(String label) {
    ArrayList<View> found = new ArrayList<>();
    activity.getWindow().getDecorView().findViewsWithText(found, label,
        View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    return found;
  }

  /** The message of the latest dialog, or null when none was shown. */
  static String notice() {
    // Drains the looper first, so a dialog posted by earlier work is showing before it is read.
    // The latest dialog may come from an earlier step, which is why callers compare it with the
    // one from before.
    ShadowLooper.idleMainLooper();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    return dialog == null ? null : shadowOf(dialog).getMessage().toString();
  }

  /**
   * Polls every 10 ms and drains the main looper on each pass, so results posted from background
   * threads get delivered. It fails with "timed out" after 10 seconds.
   */
  static void await(BooleanSupplier condition) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(10)) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      ShadowLooper.idleMainLooper();
    }
  }

  /**
   * A minimal request: always GET, not a redirect, with a gesture and no headers.
   */
  static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }
}
