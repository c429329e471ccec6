/*
 * Tests the offline Products page. After the page saves its workspace context through the bridge,
 * a failed main-frame load of Products sends the WebView to the internal __kahera/products URL.
 * The WebViewClient serves that URL, and the assets under it, itself. The second test shows that
 * context is kept only when it is saved on Products with a non-empty csrf. It also shows that the
 * context is dropped after a true answer to the script run when Products finishes loading, and on
 * clearWorkspace.
 */
package com.seldano.business;

import static org.junit.Assert.*;

import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineProductsTest {
  private static final String PRODUCTS = "https://www.pos-workspace.example/business.php?page=products";
  private static final String OFFLINE = "https://www.pos-workspace.example/__kahera/products";
  /**
   * The product name carries markup so the first test can check that it is escaped in the served
   * HTML.
   */
  private static final String CONTEXT =
      "{\"account_id\":4,\"csrf\":\"c-1\",\"products\":[{\"id\":9,\"name\":\"Tea <b>\",\"barcode\":\"500\"}]}";

  private static String body(WebResourceResponse response) throws Exception {
    return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
  }

  /**
   * Asks the client to serve url as a main-frame GET, as the WebView does before fetching it.
   */
  private static WebResourceResponse get(Screen screen, String url) {
    return screen.web().getWebViewClient().shouldInterceptRequest(screen.web(), Screen.request(url, true));
  }

  /**
   * Reports ERROR_HOST_LOOKUP, the WebView error for a host name that cannot be resolved.
   */
  private static void fail(Screen screen, String url) {
    screen.web().getWebViewClient().onReceivedError(screen.web(), Screen.request(url, true), new WebResourceError() {
      @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
      @Override public CharSequence getDescription() { return "offline"; }
    });
  }

  @Test public void savedProductsOpenOfflineWhenProductsFailToLoad() throws Exception {
    Screen screen = new Screen().at(PRODUCTS);
    screen.bridge().saveWorkspace(CONTEXT);
    fail(screen, PRODUCTS);
    assertEquals(OFFLINE, screen.page().getLastLoadedUrl());
    // false lets the WebView load the offline URL itself instead of handing it elsewhere.
    assertFalse(screen.web().getWebViewClient().shouldOverrideUrlLoading(screen.web(), Screen.request(OFFLINE, true)));
    WebResourceResponse page = get(screen, OFFLINE);
    assertEquals(200, page.getStatusCode());
    String html = body(page);
    assertTrue(html, html.contains("\"name\":\"Tea \\u003cb\\u003e\"") && !html.contains("Tea <b>"));
    assertTrue(html.contains("<script src=\"/__kahera/assets/products.js\">"));
    WebResourceResponse script = get(screen, "https://www.pos-workspace.example/__kahera/assets/products.js");
    assertEquals("application/javascript", script.getMimeType());
    assertTrue(body(script).contains("window.ProductsWorkspace"));
    // A path that climbs out of assets with .. gets a 404 instead of a file.
    assertEquals(404, get(screen, "https://www.pos-workspace.example/__kahera/assets/../x.js").getStatusCode());
  }

  @Test public void contextIsSavedOnlyFromProductsAndClearedOnSignOut() throws Exception {
    Screen screen = new Screen().at("https://www.pos-workspace.example/business.php?page=stock");
    var bridge = screen.bridge();
    bridge.saveWorkspace(CONTEXT);
    // Context saved while on the stock page is not kept.
    assertTrue(body(get(screen, OFFLINE)).contains("Connect and sign in to open Products"));
    fail(screen, "https://www.pos-workspace.example/business.php?page=stock");
    // A failure on the stock page shows a notice and no offline page.
    assertTrue(Screen.notice().startsWith("Reconnect for business reports"));
    screen.at(PRODUCTS);
    // Context with an empty csrf is not kept.
    bridge.saveWorkspace(CONTEXT.replace("\"c-1\"", "\"\""));
    assertTrue(body(get(screen, OFFLINE)).contains("Connect and sign in"));
    bridge.saveWorkspace(CONTEXT);
    screen.web().getWebViewClient().onPageFinished(screen.web(), PRODUCTS);
    screen.answer("true");
    assertTrue(body(get(screen, OFFLINE)).contains("Connect and sign in"));
    bridge.saveWorkspace(CONTEXT);
    // clearWorkspace drops context that was saved on Products.
    bridge.clearWorkspace();
    assertTrue(body(get(screen, OFFLINE)).contains("Connect and sign in"));
  }
}
