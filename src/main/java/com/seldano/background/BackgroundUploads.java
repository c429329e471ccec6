/*
 * Keeps the Products page's background uploads on the device and sends them from
 * BackgroundUploadJob, so changes reach the workspace even after the app is closed.
 *
 * The queue, the results, the origin, the session cookie and the page's CSRF token live in
 * SharedPreferences, so a job started while the activity is gone rebuilds the same queue through
 * stored(context). Bridge threads, the job's thread and the main thread all call in, so every read
 * and write of that state holds LOCK.
 *
 * Requests from the page:
 * - activate: {"csrf":"…"}; answers {"active":true} or {"active":false,"error":"…"}.
 * - enqueue: {"id":"…","batch":"…","path":"/…","body":"…"}, path being a path on the origin and
 *   body the form-encoded body to POST; answers {"accepted":true} or {"accepted":false,"error":"…"}.
 * - results: [{"id":"…","batch":"…","ok":true,"status":200}, …], until acknowledged by id.
 */
package com.seldano.background;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.PersistableBundle;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackgroundUploads {
    private static final int JOB_ID = 7051;
    private static final Object LOCK = new Object();
    // The run that beginJob admitted, until finishedJob releases it; guarded by LOCK.
    private static Object running;
    private static boolean runningStopped;

    private final Context context;
    private final String app;
    private final String origin;
    private volatile HttpURLConnection connection;
    private volatile boolean closed;

    public BackgroundUploads(Context context, String app, String origin) {
        this.context = context.getApplicationContext();
        this.app = app;
        this.origin = origin;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("background-uploads", Context.MODE_PRIVATE);
    }

    private static JSONArray list(SharedPreferences prefs, String key) {
        try { return new JSONArray(prefs.getString(key, "[]")); }
        catch (JSONException e) { return new JSONArray(); }
    }

    private static String refusal(String key, String error) {
        try { return new JSONObject().put(key, false).put("error", error).toString(); }
        catch (JSONException e) { throw new IllegalStateException(e); }
    }

    public String activate(String request, String cookie) {
        String csrf;
        try { csrf = new JSONObject(request).optString("csrf"); }
        catch (Exception e) { csrf = ""; }
        if (cookie == null || cookie.isEmpty() || csrf.isEmpty())
            return refusal("active", "Sign in again to send changes in the background.");
        synchronized (LOCK) {
            prefs(context).edit().putBoolean("active", true).putString("app", app).putString("origin", origin)
                .putString("cookie", cookie).putString("csrf", csrf).commit();
        }
        return "{\"active\":true}";
    }

    public String enqueue(String request) {
        JSONObject item;
        try {
            var given = new JSONObject(request);
            item = new JSONObject().put("id", given.optString("id")).put("batch", given.optString("batch"))
                .put("path", given.optString("path")).put("body", given.getString("body"));
        } catch (Exception e) {
            return refusal("accepted", "The upload request is not valid.");
        }
        // Only a path on the origin is accepted: a leading "/" and no second one, so no host
        // can follow.
        if (item.optString("id").isEmpty() || item.optString("batch").isEmpty()
            || !item.optString("path").startsWith("/") || item.optString("path").startsWith("//"))
            return refusal("accepted", "The upload request is not valid.");
        synchronized (LOCK) {
            var prefs = prefs(context);
            if (!prefs.getBoolean("active", false))
                return refusal("accepted", "Background sending is off. Sign in and open Products again.");
            prefs.edit().putString("queue", list(prefs, "queue").put(item).toString()).commit();
            schedule(context);
        }
        return "{\"accepted\":true}";
    }

    public String results() {
        synchronized (LOCK) { return list(prefs(context), "results").toString(); }
    }

    public boolean acknowledge(String id) {
        synchronized (LOCK) { return remove(prefs(context), "results", "id", id, false); }
    }

    public boolean releaseUnattempted(String batch) {
        synchronized (LOCK) { return remove(prefs(context), "queue", "batch", batch, true); }
    }

    // Removes the entries of the list whose key holds value; with unattemptedOnly, only those no
    // run has begun to send. Called with LOCK held.
    private static boolean remove(SharedPreferences prefs, String list, String key, String value, boolean unattemptedOnly) {
        var entries = list(prefs, list);
        var kept = new JSONArray();
        for (int i = 0; i < entries.length(); i++) {
            var entry = entries.optJSONObject(i);
            if (entry == null || !entry.optString(key).equals(value) || unattemptedOnly && entry.optBoolean("attempted"))
                kept.put(entry);
        }
        if (kept.length() == entries.length()) return false;
        prefs.edit().putString(list, kept.toString()).commit();
        return true;
    }

    public void suspend() {
        synchronized (LOCK) {
            prefs(context).edit().putBoolean("active", false).remove("cookie").remove("csrf").commit();
            context.getSystemService(JobScheduler.class).cancel(JOB_ID);
        }
    }

    public void close() {
        closed = true;
    }

    public void cancelNetwork() {
        var active = connection;
        if (active != null) active.disconnect();
    }

    /**
     * Sends the queue in order until stopped. Each item is marked attempted before it is sent. The
     * answer is the job's wantsReschedule: true while items are left to send, false when the queue
     * is empty or sending is off.
     */
    public boolean drain(AtomicBoolean stopped) throws JSONException {
        while (true) {
            JSONObject item;
            String cookie, csrf;
            synchronized (LOCK) {
                var prefs = prefs(context);
                var queue = list(prefs, "queue");
                if (!prefs.getBoolean("active", false) || queue.length() == 0) return false;
                if (stopped.get() || closed) return true;
                item = queue.getJSONObject(0).put("attempted", true);
                prefs.edit().putString("queue", queue.put(0, item).toString()).commit();
                cookie = prefs.getString("cookie", "");
                csrf = prefs.getString("csrf", "");
            }
            int status;
            try { status = post(origin + item.getString("path"), cookie, csrf, item.getString("body")); }
            catch (IOException e) { return true; }
            // 401, 403 or a redirect (to a login page) means the session ended.
            if (status == 401 || status == 403 || status >= 300 && status < 400) {
                suspend();
                return false;
            }
            synchronized (LOCK) {
                var prefs = prefs(context);
                remove(prefs, "queue", "id", item.getString("id"), false);
                prefs.edit().putString("results", list(prefs, "results").put(new JSONObject()
                    .put("id", item.getString("id")).put("batch", item.getString("batch"))
                    .put("ok", status >= 200 && status < 300).put("status", status)).toString()).commit();
            }
        }
    }

    // Connect waits up to 15 s and the reply up to 30 s, as in the app's other requests.
    private int post(String target, String cookie, String csrf, String body) throws IOException {
        var c = (HttpURLConnection) new URL(target).openConnection();
        connection = c;
        try {
            c.setInstanceFollowRedirects(false); c.setConnectTimeout(15000); c.setReadTimeout(30000);
            c.setRequestMethod("POST"); c.setDoOutput(true);
            c.setRequestProperty("Cookie", cookie);
            c.setRequestProperty("X-CSRF-Token", csrf);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            var bytes = body.getBytes(StandardCharsets.UTF_8);
            c.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = c.getOutputStream()) { out.write(bytes); }
            return c.getResponseCode();
        } finally {
            c.disconnect();
            connection = null;
        }
    }

    // Each schedule carries a new generation, which BackgroundUploadJob reads from its extras.
    // Called with LOCK held.
    private static void schedule(Context context) {
        var prefs = prefs(context);
        long generation = prefs.getLong("generation", 0L) + 1;
        prefs.edit().putLong("generation", generation).commit();
        var extras = new PersistableBundle();
        extras.putLong("generation", generation);
        context.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(JOB_ID,
            new ComponentName(context, BackgroundUploadJob.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setExtras(extras).build());
    }

    /**
     * The queue as stored on the device, or null when nothing is to be sent.
     */
    public static BackgroundUploads stored(Context context) {
        synchronized (LOCK) {
            var prefs = prefs(context);
            if (!prefs.getBoolean("active", false) || list(prefs, "queue").length() == 0) return null;
            return new BackgroundUploads(context, prefs.getString("app", ""), prefs.getString("origin", ""));
        }
    }

    // Runs are the job's own handles. Only one runs at a time.
    public static boolean beginJob(Object run) {
        synchronized (LOCK) {
            if (running != null) return false;
            running = run;
            runningStopped = false;
            return true;
        }
    }

    public static void stopJob(Object run) {
        synchronized (LOCK) { if (running == run) runningStopped = true; }
    }

    /**
     * Releases the run. Items queued under a newer generation than the run's get a job, unless the
     * run was stopped, whose onStopJob has already asked for its reschedule.
     */
    public static void finishedJob(Context context, Object run, long generation) {
        synchronized (LOCK) {
            if (running != run) return;
            var stopped = runningStopped;
            running = null;
            var prefs = prefs(context);
            if (!stopped && prefs.getLong("generation", 0L) > generation && prefs.getBoolean("active", false)
                && list(prefs, "queue").length() > 0
                && context.getSystemService(JobScheduler.class).getPendingJob(JOB_ID) == null)
                schedule(context);
        }
    }
}
