/*
 * Drives the running example map through MapController calls, touch events built for the surface
 * view, and clicks on its buttons. It then checks position, zoom, the drawn layer and the codes
 * the map listener hears. start fills the shared activity, view, controller and map fields and
 * must run first. touch builds every MotionEvent on a private clock so the gaps between events are
 * exact, and drag and tap are sequences of touch calls. Positions are in zoom-23 units, where one
 * screen pixel at zoom 12 is 2048 units.
 */
package ru.yandex.yandexmapkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.yandex.yandexmapkit.MapTestSupport.destroy;
import static ru.yandex.yandexmapkit.MapTestSupport.show;
import static ru.yandex.yandexmapkit.MapTestSupport.showsLayer;
import static ru.yandex.yandexmapkit.MapTestSupport.surface;
import static ru.yandex.yandexmapkit.MapTestSupport.waitFor;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.yandex.yandexmapkit.example.ExampleActivity;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

import unnamed.LongPoint;
import unnamed.MapActionEvent;
import unnamed.MapSurfaceView;
import unnamed.MapTileLayer;

/** Moving and zooming by the API, gestures and map events, and the screen buttons. */
@RunWith(RobolectricTestRunner.class)
public class MapGestureTest {
   private static final int DOWN = MotionEvent.ACTION_DOWN, MOVE = MotionEvent.ACTION_MOVE, UP = MotionEvent.ACTION_UP;
   /**
    * Pointer index 1 goes into the action bits, so these stand for a second finger going down or
    * up while the first finger stays.
    */
   private static final int DOWN2 = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
   private static final int UP2 = MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
   /**
    * A Vector, so the listener can add events from another thread while codes() copies the list.
    */
   private final List<MapActionEvent> events = new Vector<>();
   private final OnMapListener listener = events::add;
   private ExampleActivity activity;
   private MapController controller;
   private MapController$Map map;
   private MapSurfaceView view;
   /**
    * The time of the last event built, and downTime is the time of the last single-finger DOWN,
    * which MotionEvent needs.
    */
   private long time;
   private long downTime;

   @Test
   public void movesAndZoomsByTheApi() {
      start(256, 256);
      assertTrue(showsLayer(controller, "map"));
      // The example starts at zoom 12, so one zoom in lands on 13.
      controller.zoomIn();
      assertTrue(waitFor(() -> controller.getZoomCurrent() == 13f));
      assertTrue(showsLayer(controller, "map"));
      controller.zoomOut();
      // An animated move that starts while the fade after a zoom out runs.
      assertTrue(waitFor(map::isIdle));
      GeoPoint target = new GeoPoint(55.70, 37.50), other = new GeoPoint(55.72, 37.55);
      controller.setPositionAnimationTo(target);
      assertTrue(waitFor(() -> at(target)));
      controller.setPositionAnimationTo(other, 14);
      assertTrue(waitFor(() -> at(other) && controller.getZoomCurrent() == 14f));
      controller.setPositionNoAnimationTo(target);
      assertTrue(at(target));
      controller.setPositionNoAnimationTo(other, 15);
      assertTrue(at(other) && controller.getZoomCurrent() == 15f);
      // setZoomCurrent applies at once, with no animation to wait for.
      controller.setZoomCurrent(11f);
      assertEquals(11f, controller.getZoomCurrent(), 0f);
      assertTrue(waitFor(this::drawn));
      // In a 256 by 256 view the position sits at the centre, 128, 128.
      assertTrue(near(controller.getScreenPoint(other), 128, 128));
      // Going from screen to geo point and back lands within one pixel.
      assertTrue(near(controller.getScreenPoint(controller.getGeoPoint(new ScreenPoint(100, 200))), 100, 200));
      destroy(activity);
   }

   @Test
   public void gesturesMoveTheMapAndTheListenerHearsThem() {
      start(480, 640);
      List<String> touches = new ArrayList<>();
      controller.getOverlayManager().addOverlay(new Overlay(controller) {
         @Override
         public boolean onDown(float x, float y) {
            // Logs the call and returns false, so the overlay does not take the gesture and the
            // map still moves.
            return touches.add("down " + x + " " + y) && false;
         }

         @Override
         public boolean onScroll(float x, float y, float dx, float dy) {
            return touches.add("scroll " + x + " " + y + " " + dx + " " + dy) && false;
         }

         @Override
         public boolean onUp(float x, float y) {
            return touches.add("up " + x + " " + y) && false;
         }
      });
      controller.addMapListener(listener);
      int x = map.getPosX(), y = map.getPosY();
      drag(200, 300, 60, 40, 300);
      // A drag of 60, 40 pixels at zoom 12 moves the position 60 * 2048 and 40 * 2048 units the
      // opposite way.
      assertEquals(x - 60 * 2048, map.getPosX());
      assertEquals(y - 40 * 2048, map.getPosY());
      // The first scroll is one quarter step of the drag, 15, 10, because the MOVE at the press
      // point gives no scroll.
      assertEquals(List.of("down 200.0 300.0", "scroll 200.0 300.0 15.0 10.0"), touches.subList(0, 2));
      assertEquals("up 260.0 340.0", touches.get(touches.size() - 1));

      touch(DOWN, 0, 150, 250);
      // Idling the main looper for 2 s lets the long press fire before the finger lifts.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
      touch(UP, 10, 150, 250);
      assertTrue(waitFor(() -> codes().contains(10)));
      // The list still holds the drag's codes, the first of which is 1, and the long press adds 10
      // with the press position.
      assertEquals(1, (int) codes().get(0));
      MapActionEvent longTap = events.get(events.size() - 1);
      assertTrue(longTap.getX() == 150f && longTap.getY() == 250f);

      controller.removeMapListener(listener);
      events.clear();
      List<MapActionEvent> others = new Vector<>();
      // The second listener shows the drag was still reported, while the removed listener hears
      // nothing.
      controller.addMapListener(others::add);
      drag(200, 300, 60, 40, 300);
      assertTrue(waitFor(() -> !others.isEmpty()));
      assertEquals(List.of(), events);
      destroy(activity);
   }

   @Test
   public void screenButtonsShowHideAndAct() {
      start(480, 640);
      MapView mapView = activity.mapView;
      // Hiding the built-in buttons hides only their view, and the map surface stays shown.
      mapView.showBuiltInScreenButtons(false);
      assertFalse(controller.getButtonsView().isShown());
      assertTrue(view.isShown());
      mapView.showBuiltInScreenButtons(true);
      for (boolean shown : new boolean[] {false, true}) {
         mapView.showZoomButtons(shown);
         mapView.showFindMeButton(shown);
         mapView.showJamsButton(shown);
         for (View button : List.of(controller.zoomInButton, controller.zoomOutButton, controller.findMeButton, controller.semaphoreButton)) {
            assertEquals(shown, button.isShown());
         }
      }

      Button semaphore = controller.semaphoreButton;
      semaphore.performClick();
      assertTrue(controller.isJamsVisible());
      assertTrue(waitFor(() -> semaphore.getText().length() > 0));
      // While jams are on the icon follows the current score index; once off, the text clears and
      // icon 0 comes back.
      assertEquals(controller.semaphoreIcons[controller.semaphoreIndex], semaphore.getBackground());
      semaphore.performClick();
      assertFalse(controller.isJamsVisible());
      assertEquals("", semaphore.getText().toString());
      assertEquals(controller.semaphoreIcons[0], semaphore.getBackground());

      Location fix = new Location(LocationManager.GPS_PROVIDER);
      fix.setLatitude(55.74);
      fix.setLongitude(37.60);
      GeoPoint me = new GeoPoint(55.74, 37.60), elsewhere = new GeoPoint(55.70, 37.50);
      // The first fix centres the map on it, and findMe later brings the map back there.
      shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
      assertTrue(waitFor(() -> at(me)));
      controller.setPositionNoAnimationTo(elsewhere);
      assertTrue(at(elsewhere));
      controller.findMeButton.performClick();
      assertTrue(waitFor(() -> at(me)));
      controller.setPositionNoAnimationTo(me, 16);
      controller.zoomInButton.performClick();
      // At 17, the top zoom, the zoom-in button is disabled.
      assertTrue(waitFor(() -> !controller.zoomInButton.isEnabled()));
      assertEquals(17, map.getZoomLevel());
      controller.zoomOutButton.performClick();
      assertEquals(16, map.getZoomLevel());
      assertTrue(controller.zoomInButton.isEnabled());
      controller.setPositionNoAnimationTo(me, 2);
      controller.zoomOutButton.performClick();
      // In the same way zoom 1 is the bottom, and the zoom-out button is disabled there.
      assertTrue(waitFor(() -> !controller.zoomOutButton.isEnabled()));
      assertEquals(1, map.getZoomLevel());
      destroy(activity);
   }

   @Test
   public void doubleTapsInTheirAreaZoomInAboutTheTapAndTwoFingersZoomOutOrPinch() throws Exception {
      start(480, 640);
      assertTrue(waitFor(this::drawn));
      GeoPoint tapped = controller.getGeoPoint(new ScreenPoint(103, 203));
      tap(100, 200);
      // A second press 100 ms after the tap. Moved 12 pixels before the lift, it leaves the zoom
      // at 12; moved 3, 3 in the next try, it zooms in about that point.
      touch(DOWN, 100, 100, 200);
      touch(MOVE, 20, 112, 200);
      touch(UP, 20, 112, 200);
      assertEquals(12, map.getZoomLevel());
      tap(100, 200);
      touch(DOWN, 100, 100, 200);
      touch(MOVE, 20, 103, 203);
      touch(UP, 20, 103, 203);
      assertTrue(waitFor(() -> map.getZoomLevel() == 13 && drawn()));
      // The geo point that was under 103, 203 before the zoom is still there afterwards.
      assertTrue(near(controller.getScreenPoint(tapped), 103, 203));

      controller.addMapListener(listener);
      // Two fingers 100 px apart, lifted 50 ms later without moving, zoom out to 12, and the
      // listener hears code 6.
      touch(DOWN, 1000, 190, 300);
      touch(DOWN2, 10, 190, 300, 290, 300);
      touch(UP2, 50, 190, 300, 290, 300);
      touch(UP, 10, 190, 300);
      assertTrue(waitFor(() -> map.getZoomLevel() == 12 && codes().contains(6)));
      events.clear();
      touch(DOWN, 1000, 190, 300);
      touch(DOWN2, 10, 190, 300, 290, 300);
      Thread.sleep(300);
      // The fingers spread from 100 to 200 px apart, double the distance, and the zoom rises one
      // level to 13 while the listener hears exactly 7, 8 and 9.
      touch(MOVE, 300, 140, 300, 340, 300);
      touch(UP2, 10, 140, 300, 340, 300);
      touch(UP, 10, 140, 300);
      assertTrue(waitFor(() -> codes().contains(9)));
      assertEquals(13, map.getZoomLevel());
      assertEquals(List.of(7, 8, 9), codes());
      destroy(activity);
   }

   @Test
   public void aFlingGoesOnLimitedAndDecayingUntilATouchStopsIt() throws Exception {
      start(480, 640);
      controller.addMapListener(listener);
      int x = map.getPosX();
      // The lift comes only 10 ms after the last move, so the map flings on. Code 3 marks the
      // fling's end, and the map has by then gone more than 100 px, beyond the 80 px the finger
      // moved.
      drag(100, 300, 80, 0, 10);
      assertTrue(waitFor(() -> codes().contains(3)));
      assertTrue(map.getPosX() < x - 100 * 2048);

      x = map.getPosX();
      int y = map.getPosY();
      // A 300 ms rest before the lift leaves no fling, so the next motion comes only from
      // onScroll.
      drag(100, 300, 20, 0, 300);
      events.clear();
      // onScroll is given the velocity 30000, 10000 directly. The distance, less the 20 px of the
      // drag, must fall between 200 and 1000 px and keep the 3:1 direction.
      controller.onScroll(30000f, 10000f);
      assertTrue(waitFor(() -> codes().contains(3)));
      float dx = (x - 20 * 2048 - map.getPosX()) / 2048f, dy = (y - map.getPosY()) / 2048f;
      assertTrue(dx > 200 && dx < 1000);
      assertEquals(3f, dx / dy, 0.1f);

      drag(100, 300, 20, 0, 300);
      // A slower fling stopped by a new press: the position read 100 ms after the press is
      // unchanged 300 ms later.
      controller.onScroll(3000f, 0f);
      touch(DOWN, 100, 100, 300);
      Thread.sleep(100);
      x = map.getPosX();
      Thread.sleep(300);
      assertEquals(x, map.getPosX());
      destroy(activity);
   }

   @Test
   public void theMoverKeepsToTheWorld() {
      start(480, 640);
      // At zoom 1, starting past the north-east edge and dragging further that way leaves posX at
      // Integer.MAX_VALUE and posY at 0. The opposite corner gives 0 and Integer.MAX_VALUE.
      controller.setPositionNoAnimationTo(new GeoPoint(89, 181), 1);
      drag(200, 300, -60, 40, 300);
      assertEquals(Integer.MAX_VALUE, map.getPosX());
      assertEquals(0, map.getPosY());
      controller.setPositionNoAnimationTo(new GeoPoint(-89, -181), 1);
      drag(200, 300, 60, -40, 300);
      assertEquals(0, map.getPosX());
      assertEquals(Integer.MAX_VALUE, map.getPosY());
      destroy(activity);
   }

   @Test
   public void zoomStaysWithinOneToSeventeen() {
      start(480, 640);
      GeoPoint point = new GeoPoint(55.75, 37.62);
      controller.setPositionNoAnimationTo(point, 17);
      // Each way of asking for a zoom above 17 is held at 17 with no zoom left running, and below
      // 1 is held at 1 the same way.
      controller.zoomIn();
      controller.setZoomCurrent(17.5f);
      controller.setPositionNoAnimationTo(point, 18);
      assertEquals(17f, controller.getZoomCurrent(), 0f);
      assertFalse(map.isZooming());
      controller.setPositionNoAnimationTo(point, 1);
      controller.zoomOut();
      controller.setZoomCurrent(0.5f);
      assertEquals(1f, controller.getZoomCurrent(), 0f);
      assertFalse(map.isZooming());
      destroy(activity);
   }

   private void start(int width, int height) {
      activity = show(width, height);
      view = surface(activity);
      controller = activity.mapView.getMapController();
      map = controller.getMap();
   }

   /** A drag by dx, dy in steps of 20 ms, lifted after a rest of the given time. */
   private void drag(float x, float y, float dx, float dy, int rest) {
      // A MOVE at the press point comes first, then four quarter steps 20 ms apart. The last MOVE
      // comes after rest ms: a rest of 10 ms ends in a fling, a rest of 300 ms does not.
      touch(DOWN, 0, x, y);
      touch(MOVE, 10, x, y);
      for (int step = 1; step <= 4; step++) {
         touch(MOVE, 20, x + dx * step / 4, y + dy * step / 4);
      }
      touch(MOVE, rest, x + dx, y + dy);
      touch(UP, 10, x + dx, y + dy);
   }

   /** A tap 100 ms after the last event. */
   private void tap(float x, float y) {
      touch(DOWN, 100, x, y);
      touch(UP, 50, x, y);
   }

   /** One touch event dt ms after the last, with a finger at each x, y pair. */
   private void touch(int action, int dt, float... xy) {
      // Never behind the system uptime, so events stay in order even after the looper was idled.
      time = Math.max(time, SystemClock.uptimeMillis()) + dt;
      // Only ACTION_DOWN starts a gesture, so DOWN2 and every later event keep its down time.
      downTime = action == DOWN ? time : downTime;
      int count = xy.length / 2;
      MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
      MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
      for (int i = 0; i < count; i++) {
         properties[i] = new MotionEvent.PointerProperties();
         // Pointer ids follow the order of the x, y pairs, so the first pair is pointer 0.
         properties[i].id = i;
         coords[i] = new MotionEvent.PointerCoords();
         coords[i].x = xy[2 * i];
         coords[i].y = xy[2 * i + 1];
      }
      // Sent straight to the surface view's onTouchEvent, then recycled because obtain took it
      // from a pool.
      MotionEvent event = MotionEvent.obtain(downTime, time, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
      view.onTouchEvent(event);
      event.recycle();
   }

   private List<Integer> codes() {
      // Copied first so the stream does not see adds that arrive while it runs.
      return new ArrayList<>(events).stream().map(MapActionEvent::getMsg).collect(Collectors.toList());
   }

   private static boolean near(ScreenPoint point, float x, float y) {
      // Within one pixel on each axis, to allow for rounding.
      return Math.abs(point.getX() - x) <= 1 && Math.abs(point.getY() - y) <= 1;
   }

   private boolean at(GeoPoint point) {
      LongPoint xy = CoordConversion.toXY(point, null);
      // Needs an exact match, with no tolerance on the stored position.
      return map.getPosX() == xy.x && map.getPosY() == xy.y;
   }

   /** The last frame shows the map where the mover put it. */
   private boolean drawn() {
      MapTileLayer layer = controller.getLayerState();
      int shift = 23 - map.getZoomLevel();
      // At zoom 12 the shift is 11, so the layer's shift must be 11 and its origin must be the
      // position divided by 2048.
      return layer.getZoomShift() == shift && !map.isZooming() && layer.getOriginX() == map.getPosX() >> shift
            && layer.getOriginY() == map.getPosY() >> shift;
   }
}
