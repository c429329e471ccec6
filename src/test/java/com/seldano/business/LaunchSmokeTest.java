package com.seldano.business;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import com.seldano.Loopback;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchSmokeTest {
  @Test public void launches() throws Exception {
    try (Loopback server = new Loopback()) {
      BusinessActivity activity = Robolectric.buildActivity(BusinessActivity.class).setup().get();
      WebView web = activity.getWindow().getDecorView().findViewWithTag("kahera-business-web");
      assertEquals("https://www.pos-workspace.example/business.php", shadowOf(web).getLastLoadedUrl());
    }
  }
}
