/*
 * Runs the real MainActivity under Robolectric at a 480 by 800 dp size, driving it through Phone,
 * which places the card file, sends touches, accelerometer readings and gallery answers, and
 * captures the window. The assertions read screen pixels. rest() computes the expected card
 * rectangle from the display dpi and AppConst.Scale, and redBounds finds a single-colour card by
 * scanning for exact RED pixels. The pictures are PNGs written to the cache directory, so each
 * colour decodes back exactly.
 */
package jp.galnovo.la.aide.android.snapcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class MainActivityTest {
  /**
   * Five distinct colours, none of them black, so a sampled pixel shows which band it came from;
   * with five bands, BANDS[2] lies at the picture's centre.
   */
  private static final int[] BANDS = {
      0xffd02020, 0xff2040d0, 0xffffffff, 0xff20a040, 0xffe0c020};
  private static final int RED = BANDS[0];

  private Phone phone;

  @Before
  public void setUp() {
    phone = new Phone(RuntimeEnvironment.getApplication());
  }

  @Test
  public void startShowsPictureScaledAndCentreCroppedOnBlack() throws Exception {
    // Taller than the card: fitted to its width, top and bottom cut off evenly.
    Phone.putPicture(picture("tall.png", 100, 500, false, BANDS));
    Bitmap screen = phone.start();
    Rect card = rest();
    // The asserts need the crop to hide the outer bands at each edge, so band 1 sits at the card's
    // top, band 2 at its centre and band 3 at its bottom.
    assertEquals(BANDS[1], screen.getPixel(card.centerX(), card.top + 10));
    assertEquals(BANDS[2], screen.getPixel(card.centerX(), card.centerY()));
    assertEquals(BANDS[3], screen.getPixel(card.centerX(), card.bottom - 10));
    // Pixels just outside the card must be the black background.
    assertEquals(Color.BLACK, screen.getPixel(card.centerX(), card.top - 10));
    assertEquals(Color.BLACK, screen.getPixel(card.left - 10, card.centerY()));

    // Wider than the card: fitted to its height, the sides cut off evenly.
    Phone.putPicture(picture("wide.png", 250, 100, true, BANDS));
    // The card rectangle from the first start is reused because the configuration has not changed.
    screen = phone.restart();
    assertEquals(BANDS[1], screen.getPixel(card.left + 10, card.centerY()));
    assertEquals(BANDS[2], screen.getPixel(card.centerX(), card.centerY()));
    assertEquals(BANDS[3], screen.getPixel(card.right - 10, card.centerY()));
    assertEquals(Color.BLACK, screen.getPixel(card.right + 10, card.centerY()));
    assertEquals(Color.BLACK, screen.getPixel(card.centerX(), card.bottom + 10));

    // On a denser screen the card keeps its size in inches.
    RuntimeEnvironment.setQualifiers("+xhdpi");
    screen = phone.restart();
    card = rest();
    assertEquals(BANDS[1], screen.getPixel(card.left + 10, card.centerY()));
    assertEquals(Color.BLACK, screen.getPixel(card.left - 10, card.centerY()));
  }

  @Test
  public void unreadablePictureShowsToastAndPlaceholder() throws Exception {
    Bitmap screen = phone.start();
    // No picture has been put yet, so the first start shows one toast and the placeholder.
    assertPlaceholderWithToast(screen, 1);

    // A text file copied as the card file cannot be decoded; the toast count rises to 2 because it
    // counts all toasts in the test.
    Phone.putPicture(textFile());
    screen = phone.restart();
    assertPlaceholderWithToast(screen, 2);
  }

  @Test
  public void cardFollowsFingerAndShortReleaseSpringsBack() throws Exception {
    Phone.putPicture(picture("red.png", 100, 200, false, RED));
    Rect atRest = redBounds(phone.start());
    // One pixel short of the threshold, for example a start distance of 57.3 rounds up to 58,
    // giving a 57 px drag.
    int shortOfFlick = (int) Math.ceil(startDistance()) - 1;

    Rect dragged = redBounds(phone.drag(shortOfFlick, 0));
    // While held, the card moves pixel for pixel with the finger.
    assertEquals(atRest.left + shortOfFlick, dragged.left);
    assertEquals(atRest.top, dragged.top);

    assertEquals(atRest, redBounds(phone.release()));
  }

  @Test
  public void flickSlidesCardOutAlongLongerAxis() throws Exception {
    Phone.putPicture(picture("red.png", 100, 200, false, RED));
    Rect atRest = redBounds(phone.start());
    // Rounding up makes the drag reach at least the start distance.
    int flick = (int) Math.ceil(startDistance());

    // Right, from exactly the start distance.
    phone.drag(flick, 0);
    Rect firstFrame = nextFrame();
    // In the first frame after the lift the card is already past the finger's last position, so it
    // kept moving.
    assertTrue(firstFrame.left > atRest.left + flick);
    assertEquals(atRest.top, firstFrame.top);
    assertGone(phone.frames());

    phone.restart();
    // The horizontal part is longer, so the card leaves to the left and keeps its 40 px vertical
    // offset.
    phone.drag(-250, 40);
    firstFrame = nextFrame();
    assertTrue(firstFrame.right < atRest.right - 250);
    assertEquals(atRest.top + 40, firstFrame.top);
    assertGone(phone.frames());

    phone.restart();
    // Here the vertical part is longer, so the card leaves upward and keeps its horizontal offset.
    phone.drag(40, -250);
    firstFrame = nextFrame();
    assertTrue(firstFrame.bottom < atRest.bottom - 250);
    assertEquals(atRest.left + 40, firstFrame.left);
    assertGone(phone.frames());

    phone.restart();
    phone.drag(-40, 250);
    firstFrame = nextFrame();
    assertTrue(firstFrame.top > atRest.top + 250);
    assertEquals(atRest.left - 40, firstFrame.left);
    assertGone(phone.frames());
  }

  @Test
  public void shakeBringsFlickedCardBackToBeDraggedAgain() throws Exception {
    Phone.putPicture(picture("red.png", 100, 200, false, RED));
    Rect atRest = redBounds(phone.start());
    phone.drag(250, 0);
    assertGone(phone.release());

    // A reading 6 beyond gravity brings the card back to its rest position.
    assertEquals(atRest, redBounds(phone.shake(6)));

    // Dragging again proves that the returned card accepts touches.
    phone.drag(0, -200);
    assertTrue(nextFrame().bottom < atRest.bottom - 200);
    assertGone(phone.frames());
  }

  @Test
  public void shakeWithinSensitivityOrWithCardShowingDoesNothing() throws Exception {
    Phone.putPicture(picture("red.png", 100, 200, false, RED));
    Rect atRest = redBounds(phone.start());
    Rect dragged = redBounds(phone.drag(30, 0));
    // A shake while the finger holds the card leaves it where it was dragged.
    assertEquals(dragged, redBounds(phone.shake(6)));
    assertEquals(atRest, redBounds(phone.release()));

    phone.drag(250, 0);
    phone.release();
    // A reading 1 beyond gravity stays within the sensitivity, so the card stays gone.
    assertGone(phone.shake(1));
  }

  @Test
  public void galleryPickShowsPictureNowAndAfterRestart() throws Exception {
    phone.start();
    File red = picture("red.png", 100, 200, false, RED);
    assertCard(RED, phone.gallery(red));
    // After a restart the card still shows red, from the stored URI.
    assertCard(RED, phone.restart());
  }

  @Test
  public void cancelledPickChangesNothingAndUnreadablePickShowsPlaceholder() throws Exception {
    Phone.putPicture(picture("red.png", 100, 200, false, RED));
    Rect atRest = redBounds(phone.start());
    assertEquals(atRest, redBounds(phone.gallery(null)));
    assertEquals(atRest, redBounds(phone.restart()));

    // One toast in this test, because the first start had a readable picture.
    assertPlaceholderWithToast(phone.gallery(textFile()), 1);
  }

  /** Lifts the finger and returns where the card is in the one frame that the screen draws next. */
  private Rect nextFrame() {
    phone.lift();
    // Runs a single queued main-looper task, so the capture shows only the first frame after the
    // lift.
    shadowOf(Looper.getMainLooper()).runOneTask();
    return redBounds(phone.screen());
  }

  /** The card's rest position: its pixel size from AppConst.Scale, centred in the content. */
  private Rect rest() {
    View content = phone.activity().findViewById(android.R.id.content);
    int[] at = new int[2];
    content.getLocationInWindow(at);
    DisplayMetrics dm = phone.activity().getResources().getDisplayMetrics();
    // Floor of dpi times inches; for example, 160 dpi and 2.1 inches give 336 px.
    int width = (int) Math.floor(dm.xdpi * AppConst.Scale.CARD_INCH_X);
    int height = (int) Math.floor(dm.ydpi * AppConst.Scale.CARD_INCH_Y);
    // Adds the content view's offset in the window and centres the card, using integer division.
    int left = at[0] + (content.getWidth() - width) / 2;
    int top = at[1] + (content.getHeight() - height) / 2;
    return new Rect(left, top, left + width, top + height);
  }

  private float startDistance() {
    Rect card = rest();
    // The card's diagonal scaled by STARTAVG; for example, a 300 by 400 card gives 500 times
    // STARTAVG.
    return (float) Math.hypot(card.width(), card.height()) * AppConst.SnapOut.STARTAVG;
  }

  private void assertPlaceholderWithToast(Bitmap screen, int toasts) {
    assertEquals(toasts, ShadowToast.shownToastCount());
    assertEquals(phone.activity().getString(R.string.message_invarid_image),
        ShadowToast.getTextOfLatestToast());
    // The placeholder's top-left pixel is the colour expected at the card's centre and corner.
    int placeholder = BitmapFactory.decodeResource(
        phone.activity().getResources(), R.drawable.dftcard).getPixel(0, 0);
    assertCard(placeholder, screen);
  }

  /** The card at rest shows the colour at its centre and at a corner. */
  private void assertCard(int colour, Bitmap screen) {
    Rect card = rest();
    assertEquals(colour, screen.getPixel(card.centerX(), card.centerY()));
    // Two pixels in from the corner, so the sample lies inside the card.
    assertEquals(colour, screen.getPixel(card.left + 2, card.bottom - 2));
  }

  /** Off the screen, and MainView draws nothing: not even its black background. */
  private void assertGone(Bitmap screen) {
    assertTrue(redBounds(screen).isEmpty());
    Rect card = rest();
    // A non-black centre shows that MainView no longer paints its background there.
    assertNotEquals(Color.BLACK, screen.getPixel(card.centerX(), card.centerY()));
  }

  /** The bounds of the red card's pixels on the screen, empty when there are none. */
  static Rect redBounds(Bitmap screen) {
    Rect bounds = null;
    for (int y = 0; y < screen.getHeight(); y++) {
      for (int x = 0; x < screen.getWidth(); x++) {
        if (screen.getPixel(x, y) != RED) {
          continue;
        }
        if (bounds == null) {
          bounds = new Rect(x, y, x + 1, y + 1);
        }
        // On the first match this union changes nothing; later matches grow the box.
        bounds.union(x, y, x + 1, y + 1);
      }
    }
    // An empty Rect, rather than null, lets callers use isEmpty and equals.
    return bounds == null ? new Rect() : bounds;
  }

  /** A PNG of width by height in equal bands of the colours, side by side or one above another. */
  static File picture(String name, int width, int height, boolean sideBySide, int... colours)
      throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Paint paint = new Paint();
    float bands = colours.length;
    for (int i = 0; i < colours.length; i++) {
      paint.setColor(colours[i]);
      if (sideBySide) {
        // Float division makes the bands cover the whole width even when it does not divide
        // evenly.
        canvas.drawRect(width * i / bands, 0, width * (i + 1) / bands, height, paint);
      } else {
        canvas.drawRect(0, height * i / bands, width, height * (i + 1) / bands, paint);
      }
    }
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    try (OutputStream out = new FileOutputStream(file)) {
      // PNG is lossless, so pixel comparisons against the band colours stay exact.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file;
  }

  static File textFile() throws Exception {
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note.txt");
    // Plain text cannot be decoded as a picture, which the tests expect to produce the toast and
    // the placeholder.
    Files.writeString(file.toPath(), "no picture here\n");
    return file;
  }
}
