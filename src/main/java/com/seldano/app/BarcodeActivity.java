/*
 * Shows a camera scanner screen built in code, decodes one barcode and returns its text to the
 * caller. onCreate builds a header, a camera frame holding the library's barcode view with a
 * ScanFrame overlay on top, and close and flashlight buttons. A layout listener sizes the
 * library's framing rectangle from the frame, and ScanFrame draws its dimmed surround and brackets
 * from that same rectangle. The first decoded text comes back as RESULT_OK with a "barcode" extra,
 * and a camera error comes back as RESULT_CANCELED with "camera_error". The close button finishes
 * without setting a result, and onResume and onPause start and stop the camera around the decode.
 */
package com.seldano.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.journeyapps.barcodescanner.Size;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/** Camera barcode scanner screen. */
public class BarcodeActivity extends Activity {
  /**
   * Shared by onCreate, the lifecycle callbacks and ScanFrame, which reads its framing rectangle.
   */
  private DecoratedBarcodeView scanner;
  /**
   * Holds the torch state that the light button toggles; it starts off and is flipped before each
   * switch.
   */
  private boolean torch = false;
  /**
   * Set once the first barcode is delivered; it blocks a second result and keeps onResume from
   * restarting the camera.
   */
  private boolean delivered = false;

  /**
   * Converts density-independent pixels to whole pixels; at density 3, dp(14.5f) is 43.5, which
   * rounds to 44.
   */
  private int dp(float value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * Rounded rectangle fill; a stroke colour of 0 means no border, and any border is always 1 dp
   * wide.
   */
  private GradientDrawable surface(int color, int stroke, float radius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(radius));
    if (stroke != 0) drawable.setStroke(dp(1), stroke);
    return drawable;
  }

  private TextView text(String value, int sp, int color, boolean bold) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(sp);
    view.setTextColor(color);
    if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    return view;
  }

  /**
   * Full-width params with a top margin; callers pass WRAP_CONTENT as the height.
   */
  private LinearLayout.LayoutParams spaced(int height, int top) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
    params.topMargin = dp(top);
    return params;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Short screens get a condensed layout.
    boolean compactPhone = getResources().getConfiguration().screenHeightDp < 600;
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(0xFFF7F8F3);

    LinearLayout sheet = new LinearLayout(this);
    sheet.setOrientation(LinearLayout.VERTICAL);
    sheet.setPadding(dp(20), dp(12), dp(20), dp(16));
    root.addView(sheet, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

    LinearLayout header = new LinearLayout(this);
    header.setGravity(Gravity.CENTER_VERTICAL);
    ImageView brand = new ImageView(this);
    brand.setContentDescription("Kahera POS. Sell. Track. Grow.");
    brand.setTag("scanner-logo");
    brand.setScaleType(ImageView.ScaleType.FIT_START);
    try (InputStream logo = getAssets().open("logo.png")) {
      brand.setImageDrawable(Drawable.createFromStream(logo, "logo"));
    } catch (IOException ignored) {
      // A missing asset leaves the logo empty.
    }
    // Zero width with weight 1 lets the logo take all the header space the badge leaves.
    header.addView(brand, new LinearLayout.LayoutParams(0, dp(compactPhone ? 42 : 66), 1));
    TextView badge = text("CAMERA", 10, 0xFF526449, true);
    badge.setPadding(dp(12), dp(8), dp(12), dp(8));
    badge.setBackground(surface(0xFFE9EEDF, 0, 20));
    header.addView(badge);
    sheet.addView(header);

    sheet.addView(text("Scan an item", 27, 0xFF1E3025, true),
        spaced(LinearLayout.LayoutParams.WRAP_CONTENT, compactPhone ? 4 : 12));
    // The business build, picked by package name, gets different guidance text.
    String lead = getPackageName().contains("business")
        ? "Place the barcode inside the frame.\nReview product details and your selling price."
        : "Place the barcode inside the frame.\nWe’ll find your product and ask for quantity.";
    TextView description = text(lead, 14, 0xFF64715D, false);
    description.setLineSpacing(dp(3), 1);
    sheet.addView(description, spaced(LinearLayout.LayoutParams.WRAP_CONTENT, 8));
    if (compactPhone) description.setVisibility(View.GONE);

    FrameLayout frame = new FrameLayout(this);
    frame.setTag("scanner-camera-frame");
    frame.setBackground(surface(0xFF15241D, 0, 24));
    frame.setClipToOutline(true);
    // Zero height with weight 1 makes the camera frame take all the vertical space the other rows
    // leave.
    LinearLayout.LayoutParams cameraParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
    cameraParams.topMargin = dp(compactPhone ? 10 : 22);
    cameraParams.bottomMargin = dp(compactPhone ? 8 : 18);
    sheet.addView(frame, cameraParams);

    scanner = new DecoratedBarcodeView(this);
    scanner.setStatusText("");
    // The library's status text and viewfinder are hidden; ScanFrame draws the guide instead.
    scanner.getViewFinder().setVisibility(View.GONE);
    // Decoding is limited to these linear and 2D formats.
    scanner.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(Arrays.asList(
        BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
        BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
        BarcodeFormat.ITF, BarcodeFormat.CODABAR, BarcodeFormat.QR_CODE,
        BarcodeFormat.DATA_MATRIX)));
    frame.addView(scanner, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    ScanFrame guide = new ScanFrame();
    guide.setTag("scanner-guide");
    // Purely decorative.
    guide.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    frame.addView(guide, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    // Sizes the decoder's framing rectangle from the frame: 24 dp side margins and a height of at
    // most 190 dp, leaving at least 90 dp free. At density 3 with a 1080 × 1200 frame, the width
    // is 1080 − 144 = 936 and the height is min(570, 930) = 570. Math.max(1, …) keeps both sides
    // positive on tiny frames, and the guide is redrawn to match.
    frame.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
      int width = right - left;
      int height = bottom - top;
      if (width > 0 && height > 0) {
        scanner.getBarcodeView().setFramingRectSize(new Size(
            Math.max(1, width - dp(48)), Math.max(1, Math.min(dp(190), height - dp(90)))));
      }
      guide.invalidate();
    });
    // The guide redraws when sizing or starting the preview changes the framing rectangle it
    // reads.
    scanner.getBarcodeView().addStateListener(new CameraPreview.StateListener() {
      @Override public void previewSized() { guide.invalidate(); }
      @Override public void previewStarted() { guide.invalidate(); }
      @Override public void previewStopped() {}
      @Override public void cameraError(Exception error) {
        // Skipped when the screen is already closing, such as after a barcode was delivered.
        if (isFinishing()) return;
        setResult(RESULT_CANCELED, new Intent().putExtra("camera_error", true));
        finish();
      }
      @Override public void cameraClosed() {}
    });

    TextView privacy = text("ON-DEVICE SCANNING  ·  NO IMAGE UPLOADS", 10, 0xFF64715D, true);
    privacy.setGravity(Gravity.CENTER);
    sheet.addView(privacy);

    LinearLayout controls = new LinearLayout(this);
    Button done = control("Close scanner", false);
    done.setTag("scanner-close");
    done.setContentDescription("Close scanner and return to order");
    done.setOnClickListener(v -> finish());
    LinearLayout.LayoutParams doneParams = new LinearLayout.LayoutParams(
        0, dp(54), 1);
    doneParams.rightMargin = dp(10);
    controls.addView(done, doneParams);

    Button light = control("Light on", true);
    light.setTag("scanner-light");
    // Without a flash feature the button stays disabled, relabelled and faded.
    boolean hasFlash = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    light.setEnabled(hasFlash);
    if (!hasFlash) { light.setText("No flashlight"); light.setAlpha(0.5f); }
    light.setOnClickListener(v -> {
      // Flips the flag first, then switches the torch and updates the label and description to
      // match.
      torch = !torch;
      if (torch) scanner.setTorchOn(); else scanner.setTorchOff();
      light.setText(torch ? "Light off" : "Light on");
      light.setContentDescription(torch ? "Turn flashlight off" : "Turn flashlight on");
    });
    controls.addView(light, new LinearLayout.LayoutParams(0, dp(54), 1));
    sheet.addView(controls, spaced(LinearLayout.LayoutParams.WRAP_CONTENT, 16));

    TextView hint = text("Hold steady. Move closer if the code looks small.", 12, 0xFF64715D, false);
    hint.setGravity(Gravity.CENTER);
    sheet.addView(hint, spaced(LinearLayout.LayoutParams.WRAP_CONTENT, 12));
    if (compactPhone) hint.setVisibility(View.GONE);

    setContentView(root);
    // On Android R and later the root is padded by the system bar insets so the content clears
    // them; earlier versions get no padding here.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Insets safeArea = insets.getInsets(WindowInsets.Type.systemBars());
        view.setPadding(safeArea.left, safeArea.top, safeArea.right, safeArea.bottom);
      }
      return insets;
    });
    root.requestApplyInsets();
    // decodeSingle reports one result, and the delivered flag also ignores any result that arrives
    // after the first or has null text.
    scanner.decodeSingle(new BarcodeCallback() {
      @Override public void barcodeResult(BarcodeResult result) {
        if (delivered || result.getText() == null) return;
        delivered = true;
        // Pausing before finishing stops the scanner from working on further frames.
        scanner.pause();
        setResult(RESULT_OK, new Intent().putExtra("barcode", result.getText()));
        finish();
      }
    });
  }

  /**
   * Builds a bold button without forced capitals. Primary buttons get a top-to-bottom gradient
   * that replaces the solid fill from surface, and every button gets a ripple with no mask over
   * its background.
   */
  private Button control(String label, boolean primary) {
    Button button = new Button(this);
    button.setText(label);
    button.setTextSize(14);
    button.setAllCaps(false);
    button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    button.setTextColor(primary ? Color.WHITE : 0xFF304233);
    GradientDrawable background = surface(
        primary ? 0xFFEF711A : Color.WHITE, primary ? 0xFFDC6010 : 0xFFDCE3D5, 16);
    if (primary) {
      background.setColors(new int[]{0xFFFF9225, 0xFFEC6812});
      background.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
    }
    button.setBackground(new RippleDrawable(
        ColorStateList.valueOf(0x22000000), background, null));
    button.setElevation(dp(primary ? 3 : 1));
    return button;
  }

  @Override protected void onResume() {
    super.onResume();
    // QA layout previews do not open the camera.
    boolean layoutFixture = getPackageName().endsWith(".qa")
        && getIntent().getBooleanExtra("layout_preview", false);
    // The camera restarts on every resume unless a barcode was already delivered.
    if (scanner != null && !delivered && !layoutFixture) scanner.resume();
  }

  @Override protected void onPause() {
    // The scanner is paused on every pause, before the base class runs.
    if (scanner != null) scanner.pause();
    super.onPause();
  }

  /**
   * Decorative overlay drawn over the camera preview and aligned to the library's framing
   * rectangle.
   */
  private class ScanFrame extends View {
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

    ScanFrame() { super(BarcodeActivity.this); }

    @Override protected void onDraw(Canvas c) {
      super.onDraw(c);
      // The framing rectangle is null until the preview is sized; the fallback is a 160 dp tall
      // band centred vertically, with 24 dp side margins.
      Rect target = scanner.getBarcodeView().getFramingRect();
      RectF r = target != null ? new RectF(target) : new RectF(
          dp(24), getHeight() / 2f - dp(80), getWidth() - dp(24), getHeight() / 2f + dp(80));
      Path outside = new Path();
      // An even-odd fill of the whole view plus the rounded target leaves the target unfilled, so
      // only the surround is dimmed.
      outside.setFillType(Path.FillType.EVEN_ODD);
      outside.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
      outside.addRoundRect(r, dp(14), dp(14), Path.Direction.CW);
      p.setStyle(Paint.Style.FILL);
      p.setColor(0x990C1D14);
      c.drawPath(outside, p);

      // Outline and corner brackets around the framing rectangle.
      p.setStyle(Paint.Style.STROKE);
      p.setStrokeWidth(dp(1));
      p.setColor(0x99FFFFFF);
      c.drawRoundRect(r, dp(14), dp(14), p);
      p.setColor(0xFFFF912B);
      p.setStrokeWidth(dp(4));
      p.setStrokeCap(Paint.Cap.ROUND);
      // Each corner is one path: a 28 dp arm, a quadratic curve matching the 14 dp corner radius,
      // then the other arm.
      float arm = dp(28); float radius = dp(14);
      Path brackets = new Path();
      brackets.moveTo(r.left, r.top + arm); brackets.lineTo(r.left, r.top + radius);
      brackets.quadTo(r.left, r.top, r.left + radius, r.top); brackets.lineTo(r.left + arm, r.top);
      brackets.moveTo(r.right - arm, r.top); brackets.lineTo(r.right - radius, r.top);
      brackets.quadTo(r.right, r.top, r.right, r.top + radius); brackets.lineTo(r.right, r.top + arm);
      brackets.moveTo(r.right, r.bottom - arm); brackets.lineTo(r.right, r.bottom - radius);
      brackets.quadTo(r.right, r.bottom, r.right - radius, r.bottom); brackets.lineTo(r.right - arm, r.bottom);
      brackets.moveTo(r.left + arm, r.bottom); brackets.lineTo(r.left + radius, r.bottom);
      brackets.quadTo(r.left, r.bottom, r.left, r.bottom - radius); brackets.lineTo(r.left, r.bottom - arm);
      c.drawPath(brackets, p);

      p.setStrokeWidth(dp(1));
      p.setColor(0x99FF912B);
      // A thin guide line across the middle, inset 12 dp on each side.
      c.drawLine(r.left + dp(12), r.centerY(), r.right - dp(12), r.centerY(), p);
      p.setStyle(Paint.Style.FILL);
      p.setColor(Color.WHITE);
      p.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
      p.setTextSize(dp(12));
      p.setTextAlign(Paint.Align.CENTER);
      // The label sits 20 dp above the target but never less than 26 dp from the top of the view.
      c.drawText("ALIGN BARCODE HERE", getWidth() / 2f, Math.max(dp(26), r.top - dp(20)), p);
    }
  }
}
