package com.seldano.business;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.webkit.CookieManager;
import com.seldano.Loopback;
import com.seldano.background.BackgroundUploadJob;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BackgroundUploadsTest {
  private static final String PRODUCTS = "/business.php?page=products";
  private Loopback server;
  private BusinessActivity.Bridge bridge;

  @Before public void open() throws Exception {
    server = new Loopback().answer(PRODUCTS, 200, "application/json", "{\"saved\":true}");
    CookieManager.getInstance().setCookie("https://www.pos-workspace.example", "session=s-1");
    Screen screen = new Screen().at("https://www.pos-workspace.example" + PRODUCTS);
    bridge = screen.bridge();
  }

  @After public void close() {
    server.close();
  }

  private static String item(String id, String batch, String path) throws Exception {
    return new JSONObject().put("id", id).put("batch", batch).put("path", path).put("body", "action=save&id=" + id).toString();
  }

  private static List<JobInfo> pending() {
    return RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getAllPendingJobs();
  }

  /** The scheduler starts the pending job. */
  private static BackgroundUploadJob start(JobInfo job) throws Exception {
    BackgroundUploadJob service = Robolectric.setupService(BackgroundUploadJob.class);
    service.onStartJob(parameters(job));
    return service;
  }

  private static JobParameters parameters(JobInfo job) throws Exception {
    var constructor = java.util.Arrays.stream(JobParameters.class.getConstructors())
        .filter(candidate -> candidate.getParameterCount() == 13).findFirst().get();
    return (JobParameters) constructor.newInstance(
        null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null);
  }

  private static BackgroundUploadJob run(JobInfo job) throws Exception {
    BackgroundUploadJob service = start(job);
    Screen.await(() -> shadowOf(service).getIsJobFinished());
    return service;
  }

  @Test public void queuedUploadsAreSentByTheJobAndReadByThePage() throws Exception {
    assertEquals("{\"active\":true}", bridge.activateBackground("{\"csrf\":\"t-1\"}"));
    assertEquals("{\"accepted\":true}", bridge.queueBackground(item("p-1", "b-1", PRODUCTS)));
    assertEquals("{\"accepted\":true}", bridge.queueBackground(item("p-2", "b-1", PRODUCTS)));
    assertEquals(2, pending().get(0).getExtras().getLong("generation"));
    assertFalse(shadowOf(run(pending().get(0))).getIsRescheduleNeeded());
    List<Loopback.Request> sent = server.to(PRODUCTS);
    assertEquals(2, sent.size());
    assertEquals(new Loopback.Request("POST", PRODUCTS, "session=s-1", "t-1", "action=save&id=p-1"), sent.get(0));
    assertEquals("action=save&id=p-2", sent.get(1).body());
    JSONArray results = new JSONArray(bridge.backgroundResults());
    assertEquals("{\"id\":\"p-1\",\"batch\":\"b-1\",\"ok\":true,\"status\":200}", results.get(0).toString());
    assertTrue(bridge.acknowledgeBackground("p-1"));
    assertFalse(bridge.acknowledgeBackground("p-1"));
    assertEquals(1, new JSONArray(bridge.backgroundResults()).length());
  }

  @Test public void uploadsAreRefusedUntilActiveAndStopWhenTheSessionEnds() throws Exception {
    JSONObject refused = new JSONObject(bridge.queueBackground(item("p-1", "b-1", PRODUCTS)));
    assertFalse(refused.getBoolean("accepted"));
    assertEquals("Background sending is off. Sign in and open Products again.", refused.getString("error"));
    assertFalse(new JSONObject(bridge.activateBackground("{}")).getBoolean("active"));
    bridge.activateBackground("{\"csrf\":\"t-1\"}");
    assertFalse(new JSONObject(bridge.queueBackground(item("p-1", "b-1", "//elsewhere.example/x"))).getBoolean("accepted"));
    bridge.queueBackground(item("p-1", "b-1", PRODUCTS));
    bridge.queueBackground(item("p-2", "b-2", PRODUCTS));
    assertTrue(bridge.releaseUnattempted("b-1"));
    assertFalse(bridge.releaseUnattempted("b-1"));
    server.answer(PRODUCTS, 401, "text/html", "");
    assertFalse(shadowOf(run(pending().get(0))).getIsRescheduleNeeded());
    assertEquals("action=save&id=p-2", server.to(PRODUCTS).get(0).body());
    assertTrue(pending().isEmpty());
    assertEquals("[]", bridge.backgroundResults());
    assertFalse(new JSONObject(bridge.queueBackground(item("p-3", "b-3", PRODUCTS))).getBoolean("accepted"));
    var elsewhere = new Screen().at("https://www.pos-workspace.example/business.php?page=stock").bridge();
    assertEquals("{\"accepted\":false,\"error\":\"Open Products first.\"}", elsewhere.queueBackground(item("p-3", "b-3", PRODUCTS)));
  }

  @Test public void oneRunAtATimeAndAStoppedRunLeavesItsItemQueued() throws Exception {
    bridge.activateBackground("{\"csrf\":\"t-1\"}");
    bridge.queueBackground(item("p-1", "b-1", PRODUCTS));
    JobInfo job = pending().get(0);
    server.hold = new CountDownLatch(1);
    BackgroundUploadJob first = start(job);
    Screen.await(() -> server.to(PRODUCTS).size() == 1);
    BackgroundUploadJob refused = start(job);
    assertTrue(shadowOf(refused).getIsJobFinished() && shadowOf(refused).getIsRescheduleNeeded());
    assertTrue(first.onStopJob(parameters(job)));
    server.hold.countDown();
    Screen.await(() -> Thread.getAllStackTraces().keySet().stream()
        .noneMatch(thread -> thread.getName().equals("kahera-product-uploads")));
    ShadowLooper.idleMainLooper();
    assertFalse(shadowOf(first).getIsJobFinished());
    assertFalse(bridge.releaseUnattempted("b-1"));
    run(job);
    assertEquals(2, server.to(PRODUCTS).size());
    assertEquals(1, new JSONArray(bridge.backgroundResults()).length());
  }
}
