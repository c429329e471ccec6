/*
 * Runs update checks on one background thread and hands the results to a listener on the main
 * thread, where every field is read and written. Checks come from start, from a timer that repeats
 * every minute while active, and from the default network becoming available. check keeps a
 * one-minute gap between attempts and, for timer ticks, fifteen minutes since the last success.
 * Results marked available are kept in pending and announced once per version_code. close stops
 * the timer, unregisters the callback and shuts the worker down.
 */
package com.seldano.app;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Periodic checks for the official update channel. */
public final class AutoUpdates {
  public interface Listener {
    void available(JSONObject results);
  }

  private static final long INTERVAL_MS = 15 * 60_000;
  private static final long RETRY_MS = 60_000;
  private final Activity activity;
  private final Listener listener;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final ConnectivityManager connectivity;
  private boolean active;
  private boolean closed;
  private boolean busy;
  private boolean registered;
  /**
   * Both timestamps use elapsedRealtime, and -1 means none yet, which lets the first check pass
   * the gap tests.
   */
  private long lastAttempt = -1;
  private long lastSuccess = -1;
  /**
   * Highest version_code already announced; deliver drops a repeated result for the same version.
   */
  private long announced;
  private JSONObject pending;
  private final Runnable timer = new Runnable() {
    @Override public void run() {
      check(false);
      if (active) main.postDelayed(this, 60_000);
    }
  };
  private final ConnectivityManager.NetworkCallback network = new ConnectivityManager.NetworkCallback() {
    @Override public void onAvailable(Network network) {
      // Posting moves the check onto the main thread, where busy and the timestamps are kept.
      main.post(() -> check(true));
    }
  };

  public AutoUpdates(Activity activity, Listener listener) {
    this.activity = activity;
    this.listener = listener;
    connectivity = activity.getSystemService(ConnectivityManager.class);
    try {
      connectivity.registerDefaultNetworkCallback(network);
      registered = true;
    } catch (RuntimeException ignored) {
      // If platform policy prevents callback registration, timer checks still run.
    }
  }

  public void start() {
    active = true;
    if (pending != null) deliver();
    check(true);
    main.removeCallbacks(timer);
    main.postDelayed(timer, RETRY_MS);
  }

  public void stop() {
    active = false;
    main.removeCallbacks(timer);
  }

  private void check(boolean foreground) {
    long now = SystemClock.elapsedRealtime();
    if (!active || closed || busy) return;
    // Example: an attempt at 0 s blocks every check until 60 s, foreground ones included.
    if (lastAttempt >= 0 && now - lastAttempt < RETRY_MS) return;
    if (!foreground && lastSuccess >= 0 && now - lastSuccess < INTERVAL_MS) return;
    busy = true;
    lastAttempt = now;
    worker.execute(() -> {
      JSONObject result = null;
      try {
        result = Updates.check(activity);
      } catch (Exception ignored) {
        // Failures are ignored; a later check tries again.
      }
      JSONObject finalResult = result;
      main.post(() -> {
        busy = false;
        // A failed check leaves lastSuccess unchanged, so the next timer tick after the gap tries
        // again.
        if (closed || finalResult == null) return;
        lastSuccess = SystemClock.elapsedRealtime();
        if (finalResult.optBoolean("available")) { pending = finalResult; deliver(); }
      });
    });
  }

  private void deliver() {
    if (!active || closed || pending == null || pending.optLong("version_code") <= announced) return;
    announced = pending.optLong("version_code");
    listener.available(pending);
  }

  public void close() {
    closed = true;
    stop();
    if (registered) connectivity.unregisterNetworkCallback(network);
    worker.shutdown();
  }
}
