/*
 * Resolves the launch intent from the package manager, builds the activity it names, and walks the
 * resumed screen's view tree depth-first, printing one line for each recognised widget.
 */
package com.seldano.business;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.seldano.Loopback;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as Android does, under Robolectric: the manifest's MAIN/LAUNCHER activity, brought
 * to resumed, then prints what its screen shows. The update check on resume reaches a loopback
 * server with no release on it. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void start() throws Exception {
    try (Loopback updates = new Loopback()) {
      var context = RuntimeEnvironment.getApplication();
      Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
      // The class comes from the launch intent's component, so the test follows whichever activity
      // the manifest marks as launcher.
      Activity activity = Robolectric.buildActivity(
          Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
      // Runs work posted during startup before the screen is printed.
      ShadowLooper.idleMainLooper();
      System.out.println(context.getApplicationInfo().loadLabel(context.getPackageManager()) + ": "
          + activity.getLocalClassName() + ", resumed");
      show(activity.getWindow().getDecorView(), "  ");
    }
  }

  /**
   * Button is checked before TextView because Button extends TextView. An ImageView reads as an
   * image button when clickable. Groups recurse with the same indent, so the output is flat, and
   * unmatched leaf views print nothing.
   */
  private static void show(View view, String indent) {
    String described = view.getContentDescription() == null ? "" : " (" + view.getContentDescription() + ")";
    if (view instanceof WebView web) System.out.println(indent + "web page: " + web.getUrl());
    else if (view instanceof Button button) System.out.println(indent + "button: " + button.getText() + described);
    else if (view instanceof TextView text) System.out.println(indent + "text: " + text.getText());
    else if (view instanceof ImageView) System.out.println(indent + (view.isClickable() ? "image button:" : "image:") + described);
    else if (view instanceof ProgressBar) System.out.println(indent + "progress bar");
    else if (view instanceof ViewGroup group)
      for (int i = 0; i < group.getChildCount(); i++) show(group.getChildAt(i), indent);
  }
}
