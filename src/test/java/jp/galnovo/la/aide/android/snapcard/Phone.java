package jp.galnovo.la.aide.android.snapcard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.View;
import android.view.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowView;

/**
 * The phone's stand-in under Robolectric: it does the phone's and its user's part only (the picture
 * file, touches, the accelerometer, the menu tap, the gallery app's answer, the screen's frames)
 * and leaves the rest to the app's own code.
 */
class Phone {
  private final SensorManager sensors;
  private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
  private ActivityController<MainActivity> controller;
  private float fingerX;
  private float fingerY;

  Phone(Context context) {
    sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    shadowOf(sensors).addSensor(accelerometer);
    // The screen draws the window's frames itself, as a phone's does.
    ShadowView.setUseRealDrawTraversals(true);
  }

  /** Puts a picture where the app looks for one by default: SnapCard/card.jpg. */
  static void putPicture(File picture) throws Exception {
    File card = new File(Environment.getExternalStorageDirectory(), "SnapCard/card.jpg");
    card.getParentFile().mkdirs();
    Files.copy(picture.toPath(), card.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  /** Starts the app's launcher activity, as a tap on its icon would, and draws it. */
  Bitmap start() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    return frames();
  }

  /** Closes the activity and starts it anew; what the app stored stays. */
  Bitmap restart() {
    controller.pause().stop().destroy();
    return start();
  }

  Activity activity() {
    return controller.get();
  }

  /** Presses at the centre of the screen and moves the finger by dx, dy, still holding. */
  Bitmap drag(float dx, float dy) {
    View screen = activity().getWindow().getDecorView();
    fingerX = screen.getWidth() / 2f;
    fingerY = screen.getHeight() / 2f;
    touch(MotionEvent.ACTION_DOWN);
    fingerX += dx;
    fingerY += dy;
    touch(MotionEvent.ACTION_MOVE);
    return frames();
  }

  /** Lifts the finger, and the screen draws until the card rests or is gone. */
  Bitmap release() {
    lift();
    return frames();
  }

  /** Lifts the finger; the next frame is still to be drawn. */
  void lift() {
    touch(MotionEvent.ACTION_UP);
  }

  /** The accelerometer reports a reading g m/s² beyond gravity. */
  Bitmap shake(float g) {
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
        .setSensor(accelerometer)
        .setValues(new float[] {0, 0, SensorManager.GRAVITY_EARTH + g})
        .setTimestamp(SystemClock.elapsedRealtimeNanos())
        .build());
    return frames();
  }

  /**
   * Chooses Gallery in the activity's options menu and answers its picker as the gallery app
   * would: with the picture's URI, or cancelled when picture is null.
   */
  Bitmap gallery(File picture) {
    activity().getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_gallery, 0);
    Intent picker = shadowOf(activity()).getNextStartedActivityForResult().intent;
    if (picture == null) {
      shadowOf(activity()).receiveResult(picker, Activity.RESULT_CANCELED, null);
    } else {
      Intent answer = new Intent().setData(Uri.fromFile(picture.getAbsoluteFile()));
      shadowOf(activity()).receiveResult(picker, Activity.RESULT_OK, answer);
    }
    return frames();
  }

  /** The screen draws its frames until nothing moves, then shows what it drew. */
  Bitmap frames() {
    ShadowLooper.idleMainLooper();
    return screen();
  }

  /** A PNG-ready capture of the whole window, drawn as the screen draws it. */
  Bitmap screen() {
    View window = activity().getWindow().getDecorView();
    Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    PixelCopy.request(activity().getWindow(), shot, result -> {}, new Handler(Looper.getMainLooper()));
    return shot;
  }

  private void touch(int action) {
    long now = SystemClock.uptimeMillis();
    MotionEvent event = MotionEvent.obtain(now, now, action, fingerX, fingerY, 0);
    activity().dispatchTouchEvent(event);
    event.recycle();
  }
}
