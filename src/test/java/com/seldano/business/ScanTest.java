/*
 * Tests the barcode path from the Products page. bridge scan() makes the activity evaluate a
 * script on the page. A true answer leads to a request for the camera permission, then a second
 * script, then BarcodeActivity started for result under request code 51. The scanned code returns
 * to the page through window.onBusinessBarcodeScan. The second test covers the stock page, a false
 * answer, a denied permission and a camera error.
 */
package com.seldano.business;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import com.seldano.app.BarcodeActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
  private static final String PRODUCTS = "https://www.pos-workspace.example/business.php?page=products";

  @Test public void scannedBarcodeReachesTheProductsPage() {
    Screen screen = new Screen().at(PRODUCTS);
    screen.bridge().scan();
    // A true answer lets the scan go on; a false answer gives the notice about finishing photo
    // editing or saving.
    screen.answer("true");
    assertArrayEquals(new String[] {Manifest.permission.CAMERA},
        shadowOf(screen.activity).getLastRequestedPermission().requestedPermissions);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    screen.activity.onRequestPermissionsResult(51, new String[] {Manifest.permission.CAMERA},
        new int[] {PackageManager.PERMISSION_GRANTED});
    // Once the permission is granted, another script is evaluated, and it must be answered true
    // before the scanner starts.
    screen.answer("true");
    var started = shadowOf(screen.activity).getNextStartedActivityForResult();
    assertEquals(51, started.requestCode);
    assertEquals(BarcodeActivity.class.getName(), started.intent.getComponent().getClassName());
    shadowOf(screen.activity).receiveResult(started.intent, Activity.RESULT_OK,
        new Intent().putExtra("barcode", "4006381333931"));
    assertEquals("window.onBusinessBarcodeScan && window.onBusinessBarcodeScan(\"4006381333931\")",
        screen.page().getLastEvaluatedJavascript());
  }

  @Test public void refusalsAndCameraErrorsAreTold() {
    Screen screen = new Screen().at("https://www.pos-workspace.example/business.php?page=stock");
    String before = screen.page().getLastEvaluatedJavascript();
    screen.bridge().scan();
    // On the stock page scan() evaluates nothing, so the last script is still the same object.
    assertSame(before, screen.page().getLastEvaluatedJavascript());
    screen.at(PRODUCTS);
    screen.bridge().scan();
    screen.answer("false");
    assertEquals("Finish photo editing or saving before scanning another barcode.", Screen.notice());
    screen.activity.onRequestPermissionsResult(51, new String[] {Manifest.permission.CAMERA},
        new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals("Camera permission is needed to scan. You can still type a barcode.", Screen.notice());
    // A cancelled result that carries camera_error is reported as an unavailable camera.
    screen.activity.onActivityResult(51, Activity.RESULT_CANCELED, new Intent().putExtra("camera_error", true));
    assertEquals("Camera unavailable. Enter the barcode in the product form.", Screen.notice());
  }
}
