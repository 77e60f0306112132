package jp.galnovo.la.aide.android.snapcard;

import android.graphics.Bitmap;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts SnapCard on the phone's stand-in and performs the steps given in -Dsteps, separated by
 * commas: drag DX DY, release, shake G, gallery FILE, gallery cancel, restart. -Dpicture=FILE is
 * copied to SnapCard/card.jpg first. After the start and each step it writes a PNG of the window
 * under target/phone and prints the step, the text of a toast shown since the step before, and
 * the PNG's path. The README's start command runs it; its name keeps the test command off it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class PhoneRunner {
  private int shots = 0;
  private int toasts = 0;

  @Test
  public void run() throws Exception {
    String picture = System.getProperty("picture", "");
    if (!picture.isEmpty()) {
      Phone.putPicture(new File(picture));
    }
    Phone phone = new Phone(RuntimeEnvironment.getApplication());
    report("start", phone.start());
    for (String step : System.getProperty("steps", "").split(",")) {
      String[] words = step.trim().split("\\s+");
      switch (words[0]) {
        case "":
          continue;
        case "drag":
          report(step, phone.drag(Float.parseFloat(words[1]), Float.parseFloat(words[2])));
          break;
        case "release":
          report(step, phone.release());
          break;
        case "shake":
          report(step, phone.shake(Float.parseFloat(words[1])));
          break;
        case "gallery":
          report(step, phone.gallery(words[1].equals("cancel") ? null : new File(words[1])));
          break;
        case "restart":
          report(step, phone.restart());
          break;
        default:
          throw new IllegalArgumentException("unknown step: " + step);
      }
    }
  }

  private void report(String step, Bitmap screen) throws Exception {
    File png = new File(String.format("target/phone/%02d-%s.png", shots++, step.trim().split("\\s+")[0]));
    png.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(png)) {
      screen.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    String toast = "-";
    if (ShadowToast.shownToastCount() > toasts) {
      toasts = ShadowToast.shownToastCount();
      toast = ShadowToast.getTextOfLatestToast();
    }
    System.out.println(step.trim() + " | toast: " + toast + " | " + png.getPath());
  }
}
