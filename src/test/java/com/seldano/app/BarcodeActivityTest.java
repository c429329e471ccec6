package com.seldano.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.android.R;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BarcodeActivityTest {
  /** The device has a back camera, so the scanner's camera opens. */
  @Before public void camera() {
    Camera.CameraInfo back = new Camera.CameraInfo();
    back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    ShadowCamera.addCameraInfo(0, back);
  }

  private static DecoratedBarcodeView scanner(Activity activity) {
    return (DecoratedBarcodeView) ((ViewGroup) activity.getWindow().getDecorView()
        .findViewWithTag("scanner-camera-frame")).getChildAt(0);
  }

  /** What the library's decoder thread or camera thread hands to the view. */
  private static void send(Object view, String handler, int what, Object value) {
    Handler target = ReflectionHelpers.getField(view, handler);
    Message.obtain(target, what, value).sendToTarget();
    ShadowLooper.idleMainLooper();
  }

  @Test public void firstDecodedBarcodeIsReturned() {
    Activity activity = Robolectric.buildActivity(BarcodeActivity.class).setup().get();
    ViewGroup frame = activity.getWindow().getDecorView().findViewWithTag("scanner-camera-frame");
    assertNotNull(scanner(activity));
    assertNotNull(frame.findViewWithTag("scanner-guide"));
    var view = scanner(activity).getBarcodeView();
    send(view, "resultHandler", R.id.zxing_decode_succeeded,
        new BarcodeResult(new Result("4006381333931", null, null, BarcodeFormat.EAN_13), null));
    send(view, "resultHandler", R.id.zxing_decode_succeeded,
        new BarcodeResult(new Result("second", null, null, BarcodeFormat.EAN_13), null));
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertEquals("4006381333931", shadowOf(activity).getResultIntent().getStringExtra("barcode"));
  }

  @Test public void controlsAndCameraErrors() {
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
    Activity activity = Robolectric.buildActivity(BarcodeActivity.class).setup().get();
    Button light = activity.getWindow().getDecorView().findViewWithTag("scanner-light");
    assertTrue(light.isEnabled());
    light.performClick();
    assertEquals("Light off", light.getText().toString());
    light.performClick();
    assertEquals("Light on", light.getText().toString());
    send(scanner(activity).getBarcodeView(), "stateHandler", R.id.zxing_camera_error, new RuntimeException("busy"));
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("camera_error", false));

    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
    Activity plain = Robolectric.buildActivity(BarcodeActivity.class).setup().get();
    Button none = plain.getWindow().getDecorView().findViewWithTag("scanner-light");
    assertFalse(none.isEnabled());
    assertEquals("No flashlight", none.getText().toString());
    ((View) plain.getWindow().getDecorView().findViewWithTag("scanner-close")).performClick();
    assertTrue(plain.isFinishing());
    assertNull(shadowOf(plain).getResultIntent());
  }
}
