package com.seldano.business;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ProgressBar;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BusinessActivityTest {
  private static final String HOME = "https://www.pos-workspace.example/business.php";

  @Test public void launchShowsHeaderAndLoadsWorkspace() {
    Screen screen = new Screen();
    for (String label : new String[] {"Kahera Business logo", "Kahera Business", "Open business overview",
        "Products", "Business app tools and updates"})
      assertFalse(label, screen.labelled(label).isEmpty());
    assertTrue(((ViewGroup) screen.web().getParent()).getChildAt(1) instanceof ProgressBar);
    assertEquals(HOME, screen.page().getLastLoadedUrl());
  }

  @Test public void navigationLoadsUnlessThePageTakesIt() {
    Screen screen = new Screen().at(HOME + "?page=stock");
    screen.labelled("Open business overview").get(0).performClick();
    screen.answer("true");
    assertEquals(HOME + "?page=stock", screen.page().getLastLoadedUrl());
    screen.labelled("Products").get(0).performClick();
    screen.answer("false");
    assertEquals(HOME + "?page=products", screen.page().getLastLoadedUrl());
    screen.at("https://www.pos-workspace.example/__kahera/products").more("Reload workspace");
    screen.answer("null");
    assertEquals(HOME + "?page=products", screen.page().getLastLoadedUrl());
  }

  @Test public void pageActionsCallThePageOrTellItLacksThem() {
    Screen screen = new Screen();
    screen.more("Workspace alerts");
    assertTrue(screen.page().getLastEvaluatedJavascript().contains("onBusinessAppAlerts()"));
    screen.answer("true");
    assertNull(Screen.notice());
    screen.more("Sign out");
    screen.answer("false");
    assertEquals("Open the Business workspace to sign out.", Screen.notice());
  }

  @Test public void otherOriginsAreGuarded() {
    Screen screen = new Screen();
    var client = screen.web().getWebViewClient();
    assertTrue(client.shouldOverrideUrlLoading(screen.web(), Screen.request("https://elsewhere.example/", true)));
    assertEquals("Open external links in your browser.", Screen.notice());
    assertFalse(client.shouldOverrideUrlLoading(screen.web(), Screen.request(HOME + "?page=stock", true)));
    for (String url : new String[] {"https://cdn.example/app.js", "http://www.pos-workspace.example/business.php",
        "https://user:pass@www.pos-workspace.example/business.php"}) {
      WebResourceResponse blocked = client.shouldInterceptRequest(screen.web(), Screen.request(url, false));
      assertEquals(url, 403, blocked.getStatusCode());
    }
    assertNull(client.shouldInterceptRequest(screen.web(), Screen.request(HOME, true)));
  }

  @Test public void fileChooserHandsTheChosenFileToThePage() {
    Screen screen = new Screen();
    List<Uri[]> first = new ArrayList<>(), second = new ArrayList<>();
    WebChromeClient chrome = screen.page().getWebChromeClient();
    chrome.onShowFileChooser(screen.web(), first::add, accepting("image/*"));
    Intent images = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
    assertEquals("image/*", images.getType());
    chrome.onShowFileChooser(screen.web(), second::add, accepting(".csv", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"));
    assertEquals(1, first.size());
    assertNull(first.get(0));
    Intent imports = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, imports.getAction());
    assertEquals(Arrays.asList("text/csv", "text/tab-separated-values", "text/plain",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
        Arrays.asList(imports.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
    Uri chosen = Uri.parse("content://documents/stock.csv");
    shadowOf(screen.activity).receiveResult(imports, Activity.RESULT_OK, new Intent().setData(chosen));
    assertArrayEquals(new Uri[] {chosen}, second.get(0));
    chrome.onShowFileChooser(screen.web(), first::add, accepting("image/*"));
    shadowOf(screen.activity).receiveResult(images, Activity.RESULT_CANCELED, null);
    assertNull(first.get(1));
  }

  @Test public void backGoesToThePageThenHistoryThenFinishes() {
    Screen screen = new Screen().at(HOME + "?page=stock");
    screen.page().setCanGoBack(true);
    screen.activity.onBackPressed();
    screen.answer("true");
    assertEquals(0, screen.page().getGoBackInvocations());
    screen.activity.onBackPressed();
    screen.answer("false");
    assertEquals(1, screen.page().getGoBackInvocations());
    assertFalse(screen.activity.isFinishing());
    screen.page().setCanGoBack(false);
    screen.activity.onBackPressed();
    screen.answer("false");
    assertTrue(screen.activity.isFinishing());
  }

  @Test public void rendererCrashDropsTheWebViewAndRecreates() {
    Screen screen = new Screen();
    WebView dead = screen.web();
    assertTrue(dead.getWebViewClient().onRenderProcessGone(dead, null));
    ShadowLooper.idleMainLooper();
    assertNull(dead.getParent());
    assertTrue(shadowOf(dead).wasDestroyCalled());
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Business screen restarted."));
    assertNotSame(screen.activity, screen.controller.get());
    assertNotNull(screen.web());
  }

  private static WebChromeClient.FileChooserParams accepting(String... types) {
    return new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return types; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    };
  }
}
