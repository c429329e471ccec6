/*
 * Keeps one validated JSON product context in private SharedPreferences and serves an offline
 * Products page to a WebView from it. Requests under /__kahera/ are intercepted. The products path
 * fills an asset template with the escaped context, or shows a sign-in prompt when none is saved.
 * Under assets/, plain js or css files are served, and any failure becomes a 404. Every response
 * is sent with no-store.
 */
package com.seldano.business;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONObject;

final class BusinessWorkspace {
    private final Context context;

    BusinessWorkspace(Context context) {
        // Holds the application context, so a stored workspace does not keep any activity alive.
        this.context = context.getApplicationContext();
    }

    String url() {
        return "https://www.pos-workspace.example/__kahera/products";
    }

    boolean isOffline(String value) {
        // Only the path is compared, so the host and query string are ignored. A null value gives
        // false.
        return value != null && Uri.parse(value).getPath() != null && Uri.parse(value).getPath().equals("/__kahera/products");
    }
    boolean hasContext() {
        return !context.getSharedPreferences("product-workspace", Context.MODE_PRIVATE).getString("context", "").isEmpty();
    }
    void clear() {
        context.getSharedPreferences("product-workspace", Context.MODE_PRIVATE).edit().remove("context").apply();
    }
    void save(String json) {
        // Null or oversized input leaves the saved context as it is, while an empty string deletes
        // it.
        if (json == null || json.length() > 8_000_000) return;
        if (json.isEmpty()) { clear(); return; }
        try {
            var context = new JSONObject(json);
            // The JSON is rejected if account_id is missing or below 1, products is absent, there
            // are more than 25,000 products, or csrf is empty. Rejected or unparsable JSON keeps
            // the old value, and accepted JSON is stored in re-serialized form.
            if (context.optLong("account_id") < 1 || context.optJSONArray("products") == null
                || context.getJSONArray("products").length() > 25_000 || context.optString("csrf").isEmpty()) return;
            this.context.getSharedPreferences("product-workspace", Context.MODE_PRIVATE).edit().putString("context", context.toString()).apply();
        } catch (Exception ignored) {}
    }

    WebResourceResponse intercept(Uri uri) {
        var path = uri.getPath();
        // Returning null lets the WebView load the request normally.
        if (path == null || !path.startsWith("/__kahera/")) return null;
        try {
            if (path.equals("/__kahera/products")) {
                var context = this.context.getSharedPreferences("product-workspace", Context.MODE_PRIVATE).getString("context", "");
                if (context.isEmpty()) {
                    var message = "<!doctype html><meta name=viewport content='width=device-width'><p>Connect and sign in to open Products before editing offline.</p><a href='/business.php?page=products'>Sign in</a>";
                    return response("text/html", new ByteArrayInputStream(message.getBytes(StandardCharsets.UTF_8)));
                }
                String html;
                try (var stream = this.context.getAssets().open("workspace/products.html")) {
                    var output = new ByteArrayOutputStream();
                    var buffer = new byte[8192];
                    for (int read; (read = stream.read(buffer)) != -1;) {
                        // Caps the template at 1,000,000 bytes. The IOException turns into a 404.
                        if (output.size() + read > 1_000_000) throw new IOException("Workspace template is too large.");
                        output.write(buffer, 0, read);
                    }
                    html = new String(output.toByteArray(), StandardCharsets.UTF_8);
                }
                // Escape characters that could close the inline script or break JavaScript parsing.
                var payload = context.replace("<", "\\u003c")
                    .replace(">", "\\u003e").replace("&", "\\u0026")
                    .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
                // String.replace substitutes every occurrence of the placeholder.
                return response("text/html", new ByteArrayInputStream(html.replace("__KAHERA_CONTEXT__", payload).getBytes(StandardCharsets.UTF_8)));
            }
            if (!path.startsWith("/__kahera/assets/")) throw new FileNotFoundException();
            // 17 is the length of "/__kahera/assets/", so "/__kahera/assets/app.js" gives
            // "app.js".
            var name = path.substring(17);
            // Only lowercase letters, digits and hyphens with a single js or css extension pass,
            // so slashes and extra dots cannot reach other asset paths.
            if (!name.matches("[a-z0-9-]+\\.(js|css)")) throw new FileNotFoundException();
            return response(name.endsWith(".js") ? "application/javascript" : "text/css", this.context.getAssets().open("workspace/" + name));
        } catch (IOException ignored) {
            // Catches every IOException, including a missing asset and a non-matching name, and
            // returns an empty body.
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not found",
                Collections.singletonMap("Cache-Control", "no-store"), new ByteArrayInputStream(new byte[0]));
        }
    }

    private WebResourceResponse response(String mime, InputStream data) {
        return new WebResourceResponse(mime, "UTF-8", 200, "OK", Collections.singletonMap("Cache-Control", "no-store"), data);
    }
}
