/*
 * Hosts a single web workspace in a WebView under a native header, and limits navigation,
 * subresource loads, file picks, exports and background uploads to the origin of HOME. Native
 * actions first call a page hook through evaluateJavascript and fall back to native behaviour
 * unless the hook returns true. Exports go from the download listener to a create-document picker
 * (request 43), then to a copy on the single-thread executor, guarded by exportUrl and the
 * exporting flag. Update checks and downloads share that executor. The destroyed flag and null
 * checks on web let late callbacks bail out after onDestroy or a renderer crash.
 */
package com.seldano.business;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import com.seldano.app.AutoUpdates;
import com.seldano.app.BarcodeActivity;
import com.seldano.app.Updates;
import com.seldano.background.BackgroundUploads;

import java.io.ByteArrayInputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class BusinessActivity extends Activity {
    /**
     * The scheme and authority of this page define the origin accepted by trusted(); the Products
     * page is this URL with ?page=products.
     */
    private static final String HOME = "https://www.pos-workspace.example/business.php";
    private WebView web;
    private ProgressBar loading;
    /**
     * Pending file-chooser callback from the page. At most one is held, and each one must be
     * answered once, with a URI array or null, or the page's file input keeps waiting.
     */
    private ValueCallback<Uri[]> upload;
    private BusinessWorkspace workspace;
    private BackgroundUploads backgroundUploads;
    /**
     * URL of an export that is waiting for its destination document. It is non-null only between
     * beginExport and the request-43 result, and it is restored from saved state so that result
     * can still be matched after the activity is recreated.
     */
    private String exportUrl;
    /**
     * Last URL reported by onPageStarted. It is volatile because Bridge methods read it on the
     * JavaScript binder thread, where WebView methods are not to be called.
     */
    private volatile String nativeWorkspaceUrl;
    /**
     * Set first in onDestroy. Executor tasks and asynchronous JavaScript callbacks check it so
     * they stop touching the activity afterwards.
     */
    private volatile boolean destroyed;
    private final AtomicBoolean installing = new AtomicBoolean();
    private final AtomicBoolean checkingUpdate = new AtomicBoolean();
    /**
     * Stays true from beginExport until the copy ends or the picker is cancelled. While set, it
     * blocks a second export and blocks update installs.
     */
    private final AtomicBoolean exporting = new AtomicBoolean();
    /**
     * Connection of the running export copy, kept so onDestroy can disconnect it and unblock a
     * read in progress.
     */
    private volatile java.net.HttpURLConnection activeExport;
    /**
     * One worker thread, so export copies, update checks and update downloads run one at a time in
     * the order they are submitted.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    private AutoUpdates autoUpdates;
    /**
     * Converts density-independent pixels to pixels. For example, at density 2.75, dp(10) =
     * round(27.5) = 28.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Primary buttons get white text on an orange gradient, and secondary buttons get dark text on
     * a pale one. The minimum heights are zeroed so the fixed 44dp layout height decides the size.
     */
    private Button toolbarButton(String label, boolean primary) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextSize(12);
        button.setAllCaps(false);
        button.setTextColor(primary ? Color.WHITE : 0xff9a3e12);
        button.setPadding(dp(10), 0, dp(10), 0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        android.graphics.drawable.GradientDrawable background =
                new android.graphics.drawable.GradientDrawable();
        background.setColors(primary
                ? new int[]{0xffff882b, 0xffed6316}
                : new int[]{0xfffffff9, 0xffffeddd});
        background.setCornerRadius(dp(10));
        background.setStroke(dp(1), primary ? 0xffdc5a15 : 0xffe9d4c2);
        button.setBackground(background);
        button.setElevation(dp(2));
        return button;
    }
    // Only the workspace origin over the same scheme, without embedded credentials, is trusted.
    private static boolean trusted(Uri u) {
        // Authority includes any port, so the same host on another port is rejected, as is http
        // against https.
        Uri h = Uri.parse(HOME);
        return h.getScheme().equals(u.getScheme()) &&
            h.getAuthority().equals(u.getAuthority()) && u.getUserInfo() == null;
    }
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Created before the WebView because the client callbacks intercept requests and test
        // offline URLs through it.
        workspace = new BusinessWorkspace(this);
        backgroundUploads = new BackgroundUploads(this, "business", "https://www.pos-workspace.example");
        // A restored export URL is kept only if it still passes exportTargetAllowed. The exporting
        // flag mirrors it, so a new export can't start while the recreated activity waits for the
        // picker result.
        exportUrl = saved == null ? null : saved.getString("kahera.pendingExport");
        if (!exportTargetAllowed(exportUrl)) exportUrl = null;
        exporting.set(exportUrl != null);
        // Builds the view tree in code: a header row, a 2dp progress strip, and the WebView, which
        // takes the remaining weight.
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xfffff8f1);
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(12), dp(6), dp(10), dp(6));
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.ic_launcher);
        logo.setContentDescription("Kahera Business logo");
        LinearLayout.LayoutParams logoP = new LinearLayout.LayoutParams(dp(30), dp(30));
        logoP.rightMargin = dp(8); header.addView(logo, logoP);
        TextView title = new TextView(this); title.setText("Kahera Business");
        title.setSingleLine(true); title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        title.setTextSize(14); title.setTypeface(null, android.graphics.Typeface.BOLD);
        // With width 0 and weight 1, the title takes whatever space the fixed 44dp buttons leave
        // and ellipsizes when it doesn't fit.
        title.setTextColor(0xff71330f); header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageButton home = iconButton(R.drawable.ic_home, "Open business overview");
        // Home and Products go through navigate, so the page gets a chance to handle or hold the
        // navigation.
        home.setOnClickListener(v -> navigate(HOME));
        LinearLayout.LayoutParams homeP = new LinearLayout.LayoutParams(dp(44), dp(44));
        homeP.leftMargin = dp(5); header.addView(home, homeP);
        Button products = toolbarButton("Products", false);
        products.setContentDescription("Open products, photos and pending offline changes");
        products.setOnClickListener(v -> openProducts());
        LinearLayout.LayoutParams productsP = new LinearLayout.LayoutParams(dp(74), dp(44));
        productsP.leftMargin = dp(5); header.addView(products, productsP);
        ImageButton more = iconButton(R.drawable.ic_more, "Business app tools and updates");
        // Menu items are matched by their title text in the listener below, so renaming an item
        // means changing the matching comparison as well.
        more.setOnClickListener(v -> {
            PopupMenu popup = new PopupMenu(this, more);
            popup.getMenu().add("Purchases & suppliers");
            popup.getMenu().add("Workspace alerts"); popup.getMenu().add("Sign out");
            popup.getMenu().add("Reload workspace"); popup.getMenu().add("Check for app update");
            popup.getMenu().add("Setup and help");
            popup.setOnMenuItemClickListener(item -> {
                String choice = item.getTitle().toString();
                if (choice.equals("Check for app update")) { checkUpdate(false); return true; }
                if (choice.equals("Purchases & suppliers")) navigate("https://www.pos-workspace.example/business.php?page=purchasing");
                else if (choice.equals("Workspace alerts")) workspaceAction("onBusinessAppAlerts", "Reconnect to view workspace alerts.");
                else if (choice.equals("Sign out")) workspaceAction("onBusinessAppLogout", "Open the Business workspace to sign out.");
                else navigate(choice.equals("Reload workspace")
                    ? (workspace.isOffline(web.getUrl()) ? "https://www.pos-workspace.example/business.php?page=products" : web.getUrl())
                    : "https://www.pos-workspace.example/help.php");
                return true;
            });
            popup.show();
        });
        LinearLayout.LayoutParams moreP = new LinearLayout.LayoutParams(dp(44), dp(44));
        moreP.leftMargin = dp(5); header.addView(more, moreP); root.addView(header);
        loading = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); loading.setMax(100);
        loading.setProgressTintList(ColorStateList.valueOf(0xffef681c));
        root.addView(loading, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(2)));
        web = new WebView(this);
        web.setTag("kahera-business-web");
        web.setBackgroundColor(0xfffff8f1);
        // JavaScript and DOM storage are on, file URLs are off, content URIs are allowed, mixed
        // content is never allowed, and the HTTP cache is not used.
        WebSettings s = web.getSettings(); s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true); s.setAllowFileAccess(false);
        s.setAllowContentAccess(true); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageStarted(WebView view, String url, android.graphics.Bitmap icon) {
                // Recorded here on the UI thread so Bridge calls can check the page source without
                // querying the WebView.
                nativeWorkspaceUrl = url;
            }
            // The renderer died: detach and destroy the dead WebView, then set web to null so
            // pending callbacks skip it, then recreate the activity. Returning true tells the
            // WebView the app handled the crash, so the process is not killed.
            @Override public boolean onRenderProcessGone(WebView view, android.webkit.RenderProcessGoneDetail detail) {
                view.removeJavascriptInterface("KaheraBusiness");
                if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
                view.destroy();
                web = null;
                if (!destroyed) runOnUiThread(() -> {
                    Toast.makeText(BusinessActivity.this, "Business screen restarted. Saved drafts are retained; review any unsaved edits.", Toast.LENGTH_LONG).show();
                    recreate();
                });
                return true;
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Only trusted top-level navigations stay in the WebView. Every other one is
                // refused with a notice.
                if (trusted(request.getUrl())) return false;
                notice("Open external links in your browser."); return true;
            }
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Trusted subresources go through workspace.intercept, where a null return lets
                // the WebView load the resource normally. Every other request gets an empty 403.
                if (trusted(request.getUrl())) return workspace.intercept(request.getUrl());
                return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", null,
                    new ByteArrayInputStream(new byte[0]));
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (!request.isForMainFrame()) return;
                Uri failed = request.getUrl();
                // Only a failure of the page currently shown counts, and offline URLs are ignored.
                if (!failed.toString().equals(view.getUrl()) || workspace.isOffline(failed.toString())) return;
                // With saved context, a failed Products page or exact HOME loads workspace.url()
                // instead. Other pages, such as HOME?page=sales, only get the reconnect notice.
                if (!workspace.hasContext() || (!"products".equals(failed.getQueryParameter("page"))
                    && !HOME.equals(failed.toString())))
                    notice("Reconnect for business reports and administration. Products and pending photos can be edited offline after opening Products once while signed in.");
                else web.loadUrl(workspace.url());
            }
            @Override public void onPageFinished(WebView view, String url) {
                // Flushes cookies to storage so the session survives a process kill.
                CookieManager.getInstance().flush();
                // A visible login form means the session ended; drop cached workspace data.
                view.evaluateJavascript("!!document.querySelector(\".login-form [name=password]\")",
                    result -> {
                        // Acts only if the finished page is still the current one in the live
                        // WebView. Background uploads are suspended before the cached workspace is
                        // cleared.
                        if ("true".equals(result) && !destroyed && web == view && url.equals(view.getUrl())) {
                            backgroundUploads.suspend();
                            workspace.clear();
                        }
                    });
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            // The bar stays visible while progress is below 100 and hides at 100.
            @Override public void onProgressChanged(WebView view, int progress) { loading.setProgress(progress); loading.setVisibility(progress < 100 ? View.VISIBLE : View.INVISIBLE); }
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A new chooser answers any earlier callback with null before keeping the new one.
                if (upload != null) upload.onReceiveValue(null); upload = callback;
                try {
                    String[] accepted = params.getAcceptTypes();
                    // Accept types mentioning csv, tsv, xlsx or spreadsheet open a document picker
                    // limited to the listed MIME types; anything else opens an image picker. For
                    // example, "text/csv" contains "csv", so it selects import mode.
                    boolean importFile = accepted != null && java.util.Arrays.stream(accepted)
                        .anyMatch(type -> type.contains("csv") || type.contains("xlsx")
                            || type.contains("tsv") || type.contains("spreadsheet"));
                    Intent get = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType(importFile ? "*/*" : "image/*");
                    if (importFile) get.putExtra(Intent.EXTRA_MIME_TYPES,
                        new String[]{"text/csv", "text/tab-separated-values",
                            "text/plain", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"});
                    // Request code 42: file chooser result for the page.
                    startActivityForResult(get, 42);
                } catch (Exception e) { upload.onReceiveValue(null); upload = null; notice("No image picker is available."); }
                return true;
            }
        });
        // Bridge methods run on a WebView binder thread, so each one checks the page source
        // itself.
        web.addJavascriptInterface(new Bridge(), "KaheraBusiness");
        // Every download is treated as an export request and validated in beginExport.
        web.setDownloadListener((url, ua, disposition, mime, length) -> beginExport(url, disposition, mime));
        root.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)); setContentView(root);
        // On API 30 and later, the root is padded by system-bar and keyboard insets and the insets
        // are consumed, so the WebView shrinks above the keyboard. Older versions pass the insets
        // on unchanged.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return WindowInsets.CONSUMED;
            } else return insets;
        });
        root.requestApplyInsets();
        // On Android 13 and later, back gestures go to handleBack through this callback; older
        // versions reach it through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
            OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        web.loadUrl(HOME);
        // When AutoUpdates reports a newer version, the More button's description changes and a
        // toast names the version. AutoUpdates is started in onResume and stopped in onPause.
        autoUpdates = new AutoUpdates(this, info -> {
            more.setContentDescription("New Business update available. Open app tools to review.");
            Toast.makeText(this, "Business " + info.optString("version") + " is available. Open app tools to review.",
                Toast.LENGTH_LONG).show();
        });
    }
    private ImageButton iconButton(int resource, String description) {
        ImageButton button = new ImageButton(this); button.setImageResource(resource);
        button.setContentDescription(description); button.setPadding(dp(10), dp(10), dp(10), dp(10));
        android.graphics.drawable.GradientDrawable background = new android.graphics.drawable.GradientDrawable(
            android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xfffffff9, 0xffffeddd});
        background.setCornerRadius(dp(10)); background.setStroke(dp(1), 0xffe9d4c2);
        button.setBackground(background); button.setElevation(dp(2));
        return button;
    }
    private void navigate(String url) {
        // Only trusted URLs are accepted. evaluateJavascript delivers the JSON form of the result,
        // so only a boolean true from the page hook or ProductsWorkspace.beforeNavigate arrives as
        // "true" and leaves the navigation to the page. Any other result, including a missing
        // hook, loads the URL directly. JSONObject.quote turns the URL into a JavaScript string
        // literal.
        if (!destroyed && web != null && url != null && trusted(Uri.parse(url)))
            web.evaluateJavascript("window.onBusinessAppNavigate ? "
                + "window.onBusinessAppNavigate(" + JSONObject.quote(url) + ") : "
                + "(window.ProductsWorkspace?.beforeNavigate(" + JSONObject.quote(url) + ") || false)", result -> {
                if (!"true".equals(result) && !destroyed && web != null) web.loadUrl(url);
            });
    }
    private void openProducts() { navigate(HOME + "?page=products"); }
    /**
     * The page's back hook is asked first. If it doesn't return true, WebView history is used, and
     * the activity finishes when there is no history left.
     */
    private void handleBack() { if (destroyed || web == null) return; web.evaluateJavascript("window.onBusinessAppBack ? "
        + "window.onBusinessAppBack() : false", result -> {
        if (!"true".equals(result) && !destroyed && web != null) {
            if (web.canGoBack()) web.goBack(); else finish();
        }
    }); }
    /**
     * Reads nativeWorkspaceUrl instead of web.getUrl because Bridge calls it off the UI thread. It
     * is true for trusted offline URLs or for /business.php?page=products.
     */
    private boolean backgroundSource() {
        if (destroyed || nativeWorkspaceUrl == null) return false;
        Uri source = Uri.parse(nativeWorkspaceUrl);
        return trusted(source) && (workspace.isOffline(nativeWorkspaceUrl)
            || "/business.php".equals(source.getPath())
                && "products".equals(source.getQueryParameter("page")));
    }
    /**
     * Called on the UI thread. Unlike backgroundSource, it does not require the /business.php
     * path, only page=products or an offline URL.
     */
    private boolean productsSource() {
        if (web == null || web.getUrl() == null) return false;
        Uri source = Uri.parse(web.getUrl());
        return trusted(source) && (workspace.isOffline(source.toString())
            || "products".equals(source.getQueryParameter("page")));
    }
    /**
     * Calls a page function by name and shows missingMessage unless it returns true. For example,
     * Sign out on a page without onBusinessAppLogout shows the sign-out hint.
     */
    private void workspaceAction(String function, String missingMessage) {
        if (!destroyed && web != null) web.evaluateJavascript("window." + function + " ? window."
            + function + "() : false", result -> { if (!"true".equals(result)) notice(missingMessage); });
    }
    /**
     * The Products check runs both before and inside the callback, because the page can navigate
     * while the script is being evaluated.
     */
    private void startScan() {
        if (destroyed || web == null || !productsSource()) return;
        web.evaluateJavascript("window.onBusinessAppCanScan ? "
            + "window.onBusinessAppCanScan() : (window.ProductsWorkspace?.canScan() || false)", result -> {
            if (destroyed || web == null || !productsSource()) return;
            if (!"true".equals(result)) {
                notice("Finish photo editing or saving before scanning another barcode.");
                return;
            }
            launchScanner();
        });
    }
    // Request code 51 is shared by the camera permission request and the scanner activity.
    private void launchScanner() {
        // Without camera permission it only requests it; onRequestPermissionsResult then calls
        // startScan, which repeats the page checks before launching.
        if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 51);
        else try { startActivityForResult(new Intent(this, BarcodeActivity.class), 51); }
            catch (Exception e) { notice("Camera unavailable. Enter the barcode in the product form."); }
    }
    /**
     * Can be called from any thread because it posts to the UI thread. The dialog is skipped once
     * the activity is destroyed or finishing.
     */
    private void notice(String message) { runOnUiThread(() -> { if (!destroyed && !isFinishing())
        new android.app.AlertDialog.Builder(this).setTitle("Kahera Business").setMessage(message)
        .setPositiveButton("OK", null).show(); }); }
    private static boolean exportTargetAllowed(String url) {
        // Rejects null and URLs longer than 16000 characters. It accepts trusted /business.php or
        // /portal.php URLs whose page is export, report_export or credit_export, so
        // portal.php?page=credit_export is accepted and business.php?page=products is rejected.
        if (url == null || url.length() > 16000) return false;
        Uri uri = Uri.parse(url);
        String page = uri.getQueryParameter("page");
        return trusted(uri) && ("/business.php".equals(uri.getPath())
            || "/portal.php".equals(uri.getPath()))
            && ("export".equals(page) || "report_export".equals(page) || "credit_export".equals(page));
    }
    @Override protected void onSaveInstanceState(Bundle outState) {
        // Saves the pending export only while it still validates, because the picker result may
        // return to a recreated activity.
        if (exportTargetAllowed(exportUrl)) outState.putString("kahera.pendingExport", exportUrl);
        super.onSaveInstanceState(outState);
    }
    private void beginExport(String url, String disposition, String mime) {
        if (destroyed) return;
        // Only one export runs at a time, counting both the picker stage and the copy stage.
        if (exportUrl != null || exporting.get()) { notice("Finish the current export before starting another."); return; }
        if (!exportTargetAllowed(url)) { notice("This download is not a Business export."); return; }
        // Set before the picker is launched and cleared in the catch block if no picker exists.
        exportUrl = url; exporting.set(true);
        // Request code 43: destination document for the export.
        try { startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType(mime == null ? "application/octet-stream" : mime)
            .putExtra(Intent.EXTRA_TITLE, URLUtil.guessFileName(url, disposition, mime)), 43); }
        catch (Exception e) { exportUrl = null; exporting.set(false); notice("No document picker is available. Retry the export from your browser."); }
    }
    /**
     * Runs on the worker thread and validates the URL again. Redirects are not followed, so a 3xx
     * answer fails the 200 check.
     */
    private void saveExport(Uri target, String url, String cookie) { work.execute(() -> {
        long started = android.os.SystemClock.elapsedRealtime();
        java.net.HttpURLConnection c = null;
        try {
            if (destroyed || !exportTargetAllowed(url))
                throw new java.io.IOException("Export was cancelled. Reopen the workspace to retry.");
            c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            activeExport = c;
            // Allows 15 s to connect and 30 s for each read; a separate 120 s limit on the whole
            // copy is checked in the read loop.
            c.setInstanceFollowRedirects(false); c.setConnectTimeout(15000); c.setReadTimeout(30000);
            // The WebView's cookie for the export URL carries the signed-in session to this
            // request.
            if (cookie != null) c.setRequestProperty("Cookie", cookie);
            String type = c.getContentType();
            // Keeps only the media type, lower-cased: "Text/CSV; charset=utf-8" becomes
            // "text/csv".
            type = type == null ? "" : type.split(";", 2)[0].trim().toLowerCase(java.util.Locale.ROOT);
            if (c.getResponseCode() != 200 || (!"text/csv".equals(type) && !"application/json".equals(type)))
                throw new java.io.IOException("Session expired or export contents are unavailable. Sign in again and retry.");
            // Mode "wt" truncates the document, so an existing file chosen in the picker is
            // overwritten rather than appended to.
            try (java.io.InputStream in = c.getInputStream(); java.io.OutputStream out = getContentResolver().openOutputStream(target, "wt")) {
                if (out == null) throw new java.io.IOException("Your selected file location is unavailable.");
                byte[] buffer = new byte[16384]; long total = 0; int read;
                while ((read = in.read(buffer)) != -1) {
                    // Each chunk checks for activity destruction, thread interruption, and more
                    // than 120000 ms since the task started.
                    if (destroyed || Thread.currentThread().isInterrupted()
                        || android.os.SystemClock.elapsedRealtime() - started > 120000)
                        throw new java.io.IOException("Export interrupted or timed out. Narrow the date range and retry.");
                    // Total size is capped at 100,000,000 bytes.
                    total += read; if (total > 100000000L) throw new java.io.IOException("Export exceeds 100 MB. Narrow the date range and retry.");
                    out.write(buffer, 0, read);
                }
            }
            notice("Export saved to your selected location.");
        } catch (Exception e) {
            // Any failure deletes the chosen document so no partial file remains; errors from the
            // deletion itself are ignored.
            try { DocumentsContract.deleteDocument(getContentResolver(), target); } catch (Exception ignored) {}
            notice("Export could not be saved. " + (e.getMessage() == null ? "Please retry." : e.getMessage()));
        } finally { if (c != null) c.disconnect(); if (activeExport == c) activeExport = null; exporting.set(false); }
    }); }
    private void checkUpdate(boolean silent) {
        // compareAndSet lets only one check run. A manual check that arrives during another one
        // tells the user so.
        if (!checkingUpdate.compareAndSet(false, true)) {
            if (!silent) notice("An update check is already in progress.");
            return;
        }
        // Silent checks are skipped within 86,400,000 ms (24 h) of the stored timestamp. The
        // timestamp is written only after Updates.check returns, so failed checks don't delay the
        // next one.
        if (silent && System.currentTimeMillis() - getPreferences(MODE_PRIVATE).getLong("checked", 0) < 24 * 60 * 60 * 1000) {
            checkingUpdate.set(false);
            return;
        }
        work.execute(() -> {
            try {
                JSONObject info = Updates.check(this);
                getPreferences(MODE_PRIVATE).edit().putLong("checked", System.currentTimeMillis()).apply();
                if (info.getBoolean("available")) runOnUiThread(() -> {
                    if (destroyed || isFinishing()) return;
                    new android.app.AlertDialog.Builder(this).setTitle("Business update available")
                    .setMessage("Version " + info.optString("version") + " is ready. Download and verify the official update?")
                    .setNegativeButton("Later", null).setPositiveButton("Download", (dialog, which) -> installUpdate()).show();
                });
                else if (!silent) notice("You have the latest Business app.");
            } catch (Exception e) { if (!silent) notice("Cannot check for updates. Connect to the internet and retry."); }
            finally { checkingUpdate.set(false); }
        });
    }
    private void installUpdate() {
        if (destroyed || web == null) return;
        // Without a page hook, the fallback allows the update only when no product or photo editor
        // is open. An open file chooser or a running export also blocks it.
        web.evaluateJavascript("window.onBusinessAppCanUpdate ? window.onBusinessAppCanUpdate() : "
            + "!document.querySelector('.business-product-editor[open],.kahera-photo-editor[open]')",
            result -> {
                if (destroyed || web == null) return;
                if (!"true".equals(result) || upload != null || exporting.get()) {
                    notice("Save or cancel your current changes and finish exports before installing an update. Saved pending drafts are preserved.");
                    return;
                }
                // installing prevents a second download from starting while one is still running.
                if (!installing.compareAndSet(false, true)) {
                    notice("The official update is already downloading.");
                    return;
                }
                downloadUpdate();
            });
    }
    /**
     * Downloads on the worker thread, then checks again on the UI thread, because edits may have
     * started during the download. The fallback at that point is false, and installing is cleared
     * on every path.
     */
    private void downloadUpdate() { work.execute(() -> {
        try { Uri apk = Updates.download(this); runOnUiThread(() -> {
            if (destroyed || web == null || isFinishing()) { installing.set(false); return; }
            web.evaluateJavascript("window.onBusinessAppCanUpdate ? window.onBusinessAppCanUpdate() : false",
                result -> {
                    if (destroyed || web == null || isFinishing()) { installing.set(false); return; }
                    if (!"true".equals(result) || upload != null || exporting.get()) {
                        installing.set(false);
                        notice("Update downloaded. Save or cancel your new edits and finish exports before installing. Choose Check for app update again when ready.");
                        return;
                    }
                    try {
                        // Grants read access so the package installer can open the downloaded
                        // content URI.
                        startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(apk, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                    } catch (Exception e) { notice("Open www.pos-workspace.example to download the official update."); }
                    finally { installing.set(false); }
                });
        }); }
        catch (Exception e) { installing.set(false); notice(e.getMessage() == null ? "Update download failed. Connect and retry." : e.getMessage()); }
    }); }
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 42 && upload != null) {
            // Passes the single picked URI on success and null on cancel, which the page treats as
            // no file chosen.
            upload.onReceiveValue(resultCode == RESULT_OK && data != null && data.getData() != null
                ? new Uri[]{data.getData()} : null);
            upload = null;
        } else if (requestCode == 43) {
            // exportUrl is consumed on every result. exporting stays true only when a copy is
            // about to start, and saveExport clears it when the copy ends.
            String pending = exportUrl; exportUrl = null;
            if (resultCode != RESULT_OK || data == null || data.getData() == null) exporting.set(false);
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                // The pending URL can be null here after the activity was recreated without it, so
                // the document just created is deleted.
                if (!exportTargetAllowed(pending)) {
                    exporting.set(false);
                    try { DocumentsContract.deleteDocument(getContentResolver(), data.getData()); }
                    catch (Exception ignored) {}
                    notice("Export contents are unavailable. Open Exports again and choose the file you need.");
                    return;
                }
                // The cookie is read on the UI thread and passed in, so the worker never touches
                // CookieManager.
                saveExport(data.getData(), pending, CookieManager.getInstance().getCookie(pending));
            }
        } else if (requestCode == 51) {
            // A scanned code is delivered only if the WebView is still showing Products, quoted as
            // a JavaScript string literal.
            if (resultCode == RESULT_OK && data != null && !destroyed && web != null && productsSource()) {
                String value = data.getStringExtra("barcode");
                if (value != null) web.evaluateJavascript("window.onBusinessBarcodeScan && "
                    + "window.onBusinessBarcodeScan(" + JSONObject.quote(value) + ")", null);
            } else if (data != null && data.getBooleanExtra("camera_error", false)) notice("Camera unavailable. Enter the barcode in the product form.");
        }
    }
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 51) {
            // A granted permission calls startScan again instead of launchScanner, so the page's
            // scan readiness is checked once more.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) startScan();
            else notice("Camera permission is needed to scan. You can still type a barcode.");
        }
    }
    @Override protected void onResume() { super.onResume(); if (autoUpdates != null) autoUpdates.start(); }
    @Override protected void onPause() { if (autoUpdates != null) autoUpdates.stop(); super.onPause(); }
    @Override public void onBackPressed() { handleBack(); }
    /**
     * Sets destroyed first so callbacks bail out. It then disconnects any running export to
     * unblock the worker's read, answers a pending chooser with null, detaches and destroys the
     * WebView, and shuts down the executor.
     */
    @Override protected void onDestroy() { destroyed = true; if (activeExport != null) activeExport.disconnect(); if (autoUpdates != null) autoUpdates.close(); if (upload != null) upload.onReceiveValue(null); if (web != null) { web.removeJavascriptInterface("KaheraBusiness"); if (web.getParent() instanceof ViewGroup) ((ViewGroup) web.getParent()).removeView(web); web.destroy(); web = null; } if (backgroundUploads != null) backgroundUploads.close(); work.shutdown(); super.onDestroy(); }
    /**
     * Exposed to page JavaScript. Its methods run on a WebView binder thread, and anything that
     * needs the WebView posts to the UI thread.
     */
    public class Bridge {
        /**
         * Each background method gates on backgroundSource and otherwise returns a fixed JSON
         * refusal, an empty array or false. activate also passes the session cookie for the
         * workspace origin.
         */
        @JavascriptInterface public String activateBackground(String request) {
            return backgroundSource() ? backgroundUploads.activate(request,
                CookieManager.getInstance().getCookie("https://www.pos-workspace.example")) :
                "{\"active\":false,\"error\":\"Open Products first.\"}";
        }
        @JavascriptInterface public String queueBackground(String request) {
            return backgroundSource() ? backgroundUploads.enqueue(request)
                : "{\"accepted\":false,\"error\":\"Open Products first.\"}";
        }
        @JavascriptInterface public String backgroundResults() {
            return backgroundSource() ? backgroundUploads.results() : "[]";
        }
        @JavascriptInterface public boolean acknowledgeBackground(String id) {
            return backgroundSource() && backgroundUploads.acknowledge(id);
        }
        @JavascriptInterface public boolean releaseUnattempted(String batch) {
            return backgroundSource() && backgroundUploads.releaseUnattempted(batch);
        }
        @JavascriptInterface public void suspendBackground() {
            if (backgroundSource()) backgroundUploads.suspend();
        }
        /**
         * Posts to the UI thread because productsSource reads web.getUrl.
         */
        @JavascriptInterface public void scan() { runOnUiThread(() -> { if (productsSource()) startScan(); }); }
        @JavascriptInterface public void saveWorkspace(String payload) {
            runOnUiThread(() -> {
                if (web == null) return;
                // Payloads are stored only while the current trusted page is offline or has
                // page=products.
                Uri source = Uri.parse(web.getUrl() == null ? HOME : web.getUrl());
                if (trusted(source) && (workspace.isOffline(source.toString())
                    || "products".equals(source.getQueryParameter("page")))) workspace.save(payload);
            });
        }
        @JavascriptInterface public void clearWorkspace() {
            // Suspends uploads right away on the binder thread, then clears the cached workspace
            // on the UI thread.
            backgroundUploads.suspend();
            runOnUiThread(() -> workspace.clear());
        }
    }
}
