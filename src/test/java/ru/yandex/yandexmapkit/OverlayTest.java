/*
 * Tests overlay items, balloons and drag and drop on the example map at Robolectric's default 320
 * by 445 layout, with touches fed straight to MapSurfaceView.onTouchEvent. Items are 32-pixel
 * squares placed by turning a screen point into a geo point, so they land where the test expects.
 * Each check paints a frame with MapTestSupport.paint and reads its pixels. grown and measure find
 * a balloon by diffing a frame against one painted before it opened, which gives its box and a
 * count of its text lines. The balloon test also checks HtmlLayout on its own, using the balloon
 * renderer's paints.
 */
package ru.yandex.yandexmapkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.yandex.yandexmapkit.MapTestSupport.destroy;
import static ru.yandex.yandexmapkit.MapTestSupport.paint;
import static ru.yandex.yandexmapkit.MapTestSupport.show;
import static ru.yandex.yandexmapkit.MapTestSupport.showsLayer;
import static ru.yandex.yandexmapkit.MapTestSupport.surface;
import static ru.yandex.yandexmapkit.MapTestSupport.waitFor;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.yandex.yandexmapkit.example.ExampleActivity;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonOverlay;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonRender;
import ru.yandex.yandexmapkit.overlay.drag.DragAndDropItem;
import ru.yandex.yandexmapkit.overlay.drag.DragAndDropOverlay;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

import unnamed.HtmlLayout;
import unnamed.TextSegment;

/** Overlays and balloons, and drag and drop, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
   /** The size Robolectric lays the MapView out at on its default screen; the surface gets it too. */
   private static final int W = 320, H = 445;
   /**
    * The down time of the gesture in progress; every event of a gesture carries the time of its
    * ACTION_DOWN.
    */
   private static long downTime;

   @Test
   public void tapsOpenAndCloseAnItemsBalloonWithItsLaidOutText() {
      ExampleActivity a = start();
      MapController c = a.mapView.getMapController();
      Overlay overlay = new Overlay(c);
      // The square centred at 160, 222 spans 144..176 across and 206..238 down; the balloon text
      // has two lines, split by <br>.
      BalloonItem balloon = item(overlay, 160, 222, Color.RED, "<b>Grid</b> City<br>a <font color=\"#ff0000\">street</font>").getBalloonItem();
      List<BalloonItem> clicked = new ArrayList<>();
      balloon.setOnBallonListener((event, b) -> clicked.add(b));
      c.getOverlayManager().addOverlay(overlay);
      Bitmap before = paint(c);
      assertEquals(Color.RED, before.getPixel(160, 222));

      tap(a, 160, 222);
      int[] box = grown(c, balloon, before);
      // Two runs of rows holding light pixels mean two lines of text.
      assertEquals(2, box[4]);
      // The balloon ends above the square's top edge at 206 and starts below the top of the
      // screen.
      assertTrue(box[3] < 206 && box[1] > 0);
      // A tap 10 px into the balloon, halfway across, reports the balloon to its listener.
      tap(a, (box[0] + box[2]) / 2, box[1] + 10);
      assertEquals(List.of(balloon), clicked);
      // A second tap on the item closes the balloon; a right edge of -1 means no pixel differs
      // from the frame painted before it opened.
      tap(a, 160, 222);
      assertEquals(-1, measure(before, paint(c))[2]);
      tap(a, 160, 222);
      assertTrue(c.getOverlayManager().getBalloon().isVisible());
      // Once reopened, the balloon closes on a tap on empty map.
      tap(a, 40, 400);
      assertFalse(c.getOverlayManager().getBalloon().isVisible());
      destroy(a);
   }

   @Test
   public void longPressLiftsAnItemTheDragMovesItAndTheReleaseDropsIt() {
      ExampleActivity a = start();
      MapController c = a.mapView.getMapController();
      DragAndDropOverlay overlay = new DragAndDropOverlay(c);
      DragAndDropItem item = new DragAndDropItem(c.getGeoPoint(new ScreenPoint(100, 100)), square(Color.GREEN));
      item.setDragable(true);
      overlay.addOverlayItem(item);
      c.getOverlayManager().addOverlay(overlay);
      paint(c);
      touch(a, MotionEvent.ACTION_DOWN, 100, 100);
      // Holding the finger down for a second of looper time makes a long press, which lifts the
      // item.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
      Bitmap lifted = paint(c);
      // A lifted item is drawn 48 px above its point, and no longer under the finger.
      assertEquals(Color.GREEN, lifted.getPixel(100, 100 - 48));
      assertNotEquals(Color.GREEN, lifted.getPixel(100, 100));

      touch(a, MotionEvent.ACTION_MOVE, 110, 110);
      touch(a, MotionEvent.ACTION_MOVE, 130, 150);
      touch(a, MotionEvent.ACTION_MOVE, 170, 200);
      // The item's geo point follows the finger through the moves.
      assertAt(c, item, 170, 200);
      touch(a, MotionEvent.ACTION_UP, 170, 200);
      // On release, the item is dropped where it was drawn, 48 px above the finger.
      assertAt(c, item, 170, 200 - 48);
      assertEquals(Color.GREEN, paint(c).getPixel(170, 200 - 48));
      // A later tap elsewhere moves the item to the tap point.
      tap(a, 250, 300);
      assertAt(c, item, 250, 300);
      destroy(a);
   }

   @Test
   public void tapsHitAnItemJustInsideItsShiftedEdgesOnly() {
      ExampleActivity a = start();
      MapController c = a.mapView.getMapController();
      Overlay overlay = new Overlay(c);
      OverlayItem item = item(overlay, 160, 222, Color.RED, "x");
      item.setOffsetX(10);
      item.setOffsetY(-20);
      c.getOverlayManager().addOverlay(overlay);
      paint(c);
      // The 32-pixel square spans 154..186 across and 186..218 down.
      int[][] probes = {{155, 187, 1}, {185, 217, 1}, {153, 200, 0}, {187, 200, 0}, {170, 185, 0}, {170, 219, 0}};
      // Each probe is x, y and 1 for a hit: one pixel inside each edge hits, and one pixel outside
      // misses.
      for (int[] p : probes) {
         tap(a, p[0], p[1]);
         // The point is the failure message; hiding the balloon after each probe keeps the probes
         // independent.
         assertEquals(p[0] + "," + p[1], p[2] == 1, c.getOverlayManager().getBalloon().isVisible());
         c.hideBalloon();
      }
      destroy(a);
   }

   @Test
   public void balloonTextWrapsWithinTheScreenAndTheBalloonFitsItsEdges() {
      ExampleActivity a = start();
      MapController c = a.mapView.getMapController();
      // The renderer's normal and bold paints are used so the layout measures text as the balloon
      // draws it; a segment's bold value indexes this array.
      BalloonRender r = BalloonOverlay.renderOf(c.getOverlayManager().getBalloon());
      Paint[] paints = {r.getTextPaint(), r.getBoldTextPaint()};
      HtmlLayout layout = new HtmlLayout();
      layout.layout("<b>Grid</b> City<br><font color=\"#ff0000\">red</font>", paints, 200);
      // Each segment prints as text/bold/colour, the colour in hex without alpha; bold Grid and
      // plain City share a line, and red starts the next one after <br>.
      assertEquals("Grid/1/0, City/0/0|red/0/ff0000", lines(layout, paints, 200));
      // Markup the tokenizer rejects keeps the text before it, and leaves nothing to the next layout.
      layout.layout("x <b>y</c> z", paints, 200);
      assertEquals("x /0/0,y/1/0", lines(layout, paints, 200));
      layout.layout("plain", paints, 200);
      assertEquals("plain/0/0", lines(layout, paints, 200));
      // Wrapped at the last space before the width, or anywhere in a word without one.
      layout.layout("one two three four five six", paints, 80);
      // Removing the /0/0 tags leaves only words and breaks; putting a space back at each break
      // must restore the sentence, so each break uses up exactly one space.
      String wrapped = lines(layout, paints, 80).replaceAll("/0/0,?", "");
      assertTrue(wrapped.contains("|") && wrapped.replace('|', ' ').equals("one two three four five six"));
      layout.layout("abcdefghijklmnopqrstuvwxyz", paints, 60);
      wrapped = lines(layout, paints, 60).replaceAll("/0/0,?", "");
      // A word without spaces is split inside it, with no letters lost or added.
      assertTrue(wrapped.contains("|") && wrapped.replace("|", "").equals("abcdefghijklmnopqrstuvwxyz"));

      Overlay overlay = new Overlay(c);
      String text = "Grid City, the third street from the river, a house with a green door";
      BalloonItem small = item(overlay, 160, 222, Color.RED, "a").getBalloonItem();
      BalloonItem left = item(overlay, 40, 222, Color.RED, text).getBalloonItem();
      BalloonItem right = item(overlay, 300, 222, Color.RED, text).getBalloonItem();
      c.getOverlayManager().addOverlay(overlay);
      Bitmap before = paint(c);
      c.showBalloon(small);
      int[] box = grown(c, small, before);
      // Fully grown, the balloon's scale is 100.
      assertEquals(100f, small.scale, 0f);
      // The one-letter balloon is 32 px across.
      assertEquals(2 * 16, box[2] - box[0] + 1);
      // Text wraps at W - (2 paddings, margin, side margin) = 238; the tail moves to keep 10 px.
      c.showBalloon(left);
      box = grown(c, left, before);
      assertTrue(box[4] > 1 && box[2] - box[0] + 1 <= 238 + 16);
      assertEquals(10, box[0]);
      // Near the right edge the tail stops 20 px from the end and the map pans.
      c.showBalloon(right);
      paint(c);
      // The map pans until the item sits within 1 px of x 240, which is 80 px from the right edge.
      assertTrue(waitFor(() -> Math.abs(c.getScreenPoint(right.getGeoPoint()).getX() - 240) <= 1));
      destroy(a);
   }

   @Test
   public void higherPriorityOverlaysTakeTapsFirstAndHigherItemsDrawOnTop() {
      ExampleActivity a = start();
      MapController c = a.mapView.getMapController();
      Overlay low = new Overlay(c);
      Overlay high = new Overlay(c);
      low.setPriority((byte) 1);
      high.setPriority((byte) 5);
      OverlayItem red = item(low, 160, 222, Color.RED, "low");
      // The blue square at 165, 227 overlaps the red one, and 170, 230 lies in both.
      OverlayItem blue = item(high, 165, 227, Color.BLUE, "high");
      c.getOverlayManager().addOverlay(low);
      c.getOverlayManager().addOverlay(high);
      // Before any item priority is set, the item of the higher-priority overlay draws on top.
      assertEquals(Color.BLUE, paint(c).getPixel(170, 230));
      // Raising the red item's own priority puts it on top in the painted frame, where paint sorts
      // the items before drawing them.
      red.setPriority((byte) 1);
      assertEquals(Color.RED, paint(c).getPixel(170, 230));
      // The tap still goes to the high overlay's item, so taps follow overlay priority rather than
      // item priority.
      tap(a, 170, 230);
      assertEquals(blue.getBalloonItem(), c.getOverlayManager().getBalloon().getBalloonItem());
      destroy(a);
   }

   @Test
   public void everyWayOfTakingAnItemOffTheMapHidesItsBalloon() {
      ExampleActivity a = start();
      MapController c = a.mapView.getMapController();
      // Each pass uses a fresh overlay and item, shows the item's balloon, then takes the item
      // away in one of four ways.
      for (int way = 0; way < 4; way++) {
         Overlay overlay = new Overlay(c);
         OverlayItem item = item(overlay, 160, 222, Color.RED, "gone");
         c.getOverlayManager().addOverlay(overlay);
         c.showBalloon(item.getBalloonItem());
         assertEquals(Color.RED, paint(c).getPixel(160, 222));
         switch (way) {
            case 0 -> overlay.setVisible(false);
            case 1 -> overlay.removeOverlayItem(item);
            case 2 -> overlay.clearOverlayItems();
            default -> c.getOverlayManager().removeOverlay(overlay);
         }
         assertFalse(c.getOverlayManager().getBalloon().isVisible());
         // The item is no longer painted either.
         assertNotEquals(Color.RED, paint(c).getPixel(160, 222));
      }
      destroy(a);
   }

   private static ExampleActivity start() {
      ExampleActivity a = show(W, H);
      // Waits until the map tiles are painted, so later frames differ only where overlays draw.
      assertTrue(showsLayer(a.mapView.getMapController(), "map"));
      return a;
   }

   /** A 32-pixel square at screen point x, y with a balloon of the text, added to the overlay. */
   private static OverlayItem item(Overlay overlay, int x, int y, int color, String text) {
      // The geo point under the screen point in the current view, so the item lands at x, y.
      OverlayItem item = new OverlayItem(overlay.getMapController().getGeoPoint(new ScreenPoint(x, y)), square(color));
      BalloonItem balloon = new BalloonItem(item.getGeoPoint(), null);
      balloon.setText(text);
      item.setBalloonItem(balloon);
      overlay.addOverlayItem(item);
      return item;
   }

   private static Bitmap square(int color) {
      Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
      bitmap.eraseColor(color);
      return bitmap;
   }

   private static void touch(ExampleActivity a, int action, float x, float y) {
      long now = SystemClock.uptimeMillis();
      downTime = action == MotionEvent.ACTION_DOWN ? now : downTime;
      surface(a).onTouchEvent(MotionEvent.obtain(downTime, now, action, x, y, 0));
   }

   /** A tap, then time enough for the next one to be no double tap. */
   private static void tap(ExampleActivity a, float x, float y) {
      touch(a, MotionEvent.ACTION_DOWN, x, y);
      touch(a, MotionEvent.ACTION_UP, x, y);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
   }

   private static void assertAt(MapController c, OverlayItem item, int x, int y) {
      ScreenPoint point = c.getScreenPoint(item.getGeoPoint());
      assertEquals(x, point.getX(), 1);
      assertEquals(y, point.getY(), 1);
   }

   /** Paints the frame that lays the balloon out and grows it; measures it grown. */
   private static int[] grown(MapController c, BalloonItem balloon, Bitmap before) {
      // The first paint lays the balloon out and starts it growing; once the animation ends, a
      // fresh frame is measured.
      paint(c);
      assertTrue(waitFor(() -> !balloon.animating));
      return measure(before, paint(c));
   }

   /** The box {left, top, right, bottom} of what changed since before, and its lines of text. */
   private static int[] measure(Bitmap before, Bitmap after) {
      // Starts as an empty box: left W, top H, right and bottom -1, and no lines; right stays -1
      // when nothing changed.
      int[] box = {W, H, -1, -1, 0};
      for (int y = 0; y < H; y++) {
         for (int x = 0; x < W; x++) {
            if (after.getPixel(x, y) != before.getPixel(x, y)) {
               box[0] = Math.min(box[0], x);
               box[1] = Math.min(box[1], y);
               box[2] = Math.max(box[2], x);
               // Rows are scanned downward, so the last changed row is the bottom.
               box[3] = y;
            }
         }
      }
      boolean text = false;
      for (int y = box[1]; y <= box[3]; y++) {
         // Light pixels in rows of the balloon's body (not its tail) are text.
         boolean light = false;
         // The loop runs only while the pixel 3 in from the left edge differs in this row; rows
         // where it does not are left unexamined.
         for (int x = box[0] + 3; x < box[2] - 3 && after.getPixel(box[0] + 3, y) != before.getPixel(box[0] + 3, y); x++) {
            int p = after.getPixel(x, y);
            // A pixel counts as light when all three channels exceed 128.
            light |= Color.red(p) > 128 && Color.green(p) > 128 && Color.blue(p) > 128;
         }
         // Counts the rows where light starts after a row without it: light rows 0,1,1,0,1 make
         // two lines.
         box[4] += light && !text ? 1 : 0;
         text = light;
      }
      return box;
   }

   /** Lines of "text/bold/colour" segments (empty ones left out), "|" between lines; fails on a line wider than width. */
   private static String lines(HtmlLayout layout, Paint[] paints, int width) {
      StringBuilder out = new StringBuilder();
      for (Object line : layout.getLines()) {
         TextSegment last = null;
         for (Object o : (List) line) {
            TextSegment segment = (TextSegment) o;
            // Empty segments are left out of the output and out of the width check.
            if (segment.text.length() > 0) {
               last = segment;
               out.append(last.text).append('/').append(last.bold).append('/').append(Integer.toHexString(last.color)).append(',');
            }
         }
         // The line's last non-empty segment must end before the width.
         assertTrue(last.x + paints[last.bold].measureText(last.text) < width);
         // The trailing comma becomes the line break; the substring below drops the final one.
         out.setCharAt(out.length() - 1, '|');
      }
      return out.substring(0, out.length() - 1);
   }
}
