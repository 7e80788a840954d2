package ru.yandex.yandexmapkit;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import ru.yandex.yandexmapkit.example.ExampleActivity;
import ru.yandex.yandexmapkit.overlay.IRender;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

import stub.MapServerStub;
import unnamed.LongPoint;
import unnamed.MapSurfaceView;

/**
 * Plays the system around the kit under Robolectric: the stand-in server on this machine, the
 * example Activity with the surface callbacks a device would make, and pictures of what
 * MapSurfaceView.drawFrame paints (Robolectric's surface gives no canvas).
 */
public final class MapTestSupport {
   private static MapServerStub server;

   private MapTestSupport() {
   }

   public static synchronized MapServerStub server() {
      if (server == null) {
         server = MapServerStub.start(0);
         System.setProperty("mapkit.server", server.baseUrl());
      }
      return server;
   }

   /** The example Activity, its surface created and sized. */
   public static ExampleActivity show(int width, int height) {
      server();
      ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
      MapSurfaceView surface = surface(activity);
      surface.surfaceCreated(surface.getHolder());
      surface.surfaceChanged(surface.getHolder(), 0, width, height);
      return activity;
   }

   public static MapSurfaceView surface(ExampleActivity activity) {
      return (MapSurfaceView) activity.mapView.getChildAt(0);
   }

   /**
    * Destroys the surface and waits for the render thread to take its stop message, which
    * Robolectric's reset between tests would otherwise drop.
    */
   public static void destroy(ExampleActivity activity) {
      surface(activity).surfaceDestroyed(surface(activity).getHolder());
      waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().equals("ymm-main")));
   }

   /** Runs the main looper and waits until the condition holds, 30 s at most. */
   public static boolean waitFor(BooleanSupplier condition) {
      long end = System.currentTimeMillis() + 30000;
      while (System.currentTimeMillis() < end) {
         shadowOf(Looper.getMainLooper()).idle();
         if (condition.getAsBoolean()) {
            return true;
         }
         try {
            Thread.sleep(50);
         } catch (InterruptedException e) {
            return false;
         }
      }
      return false;
   }

   /** What drawFrame paints: the map, then each overlay item's renderer in item order. */
   public static Bitmap paint(MapController controller) {
      Bitmap picture = Bitmap.createBitmap(controller.getMapViewWidth(), controller.getMapViewHeight(), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(picture);
      controller.draw(canvas);
      Map<OverlayItem, IRender> renders = controller.getOverlayManager().getRenderMap();
      OverlayItem[] items = renders.keySet().toArray(new OverlayItem[0]);
      Arrays.sort(items);
      for (OverlayItem item : items) {
         renders.get(item).draw(canvas, item);
      }
      return picture;
   }

   /** The stand-in's pixel for the map point under screen point x, y at the current zoom. */
   public static int serverPixel(MapController controller, String layer, int x, int y) {
      LongPoint point = controller.get23Point(new ScreenPoint(x, y));
      int zoom = controller.getMap().getZoomLevel();
      long gx = point.x >> (23 - zoom);
      long gy = point.y >> (23 - zoom);
      return MapServerStub.tilePixel(layer, (int) (gx >> 7), (int) (gy >> 7), zoom, (int) (gx & 127), (int) (gy & 127));
   }

   /** Screen points on a grid whose pixel differs from the stand-in's tile of that layer. */
   public static int mismatches(MapController controller, Bitmap picture, String layer) {
      int count = 0;
      for (int y = 3; y < picture.getHeight(); y += 37) {
         for (int x = 3; x < picture.getWidth(); x += 29) {
            if ((picture.getPixel(x, y) & 0xFFFFFF) != serverPixel(controller, layer, x, y)) {
               count++;
            }
         }
      }
      return count;
   }

   /** Waits until the painted map matches the stand-in's tiles of the layer everywhere. */
   public static boolean showsLayer(MapController controller, String layer) {
      return waitFor(() -> mismatches(controller, paint(controller), layer) == 0);
   }
}
