/*
 * Turns traffic jams on with the semaphore button of the running example map. It then checks the
 * painted frame, the score text and the icon, and that a second click turns jams off while the map
 * is still shown. The helper maps each painted pixel to its map tile and counts the jam-coloured
 * pixels that lie on streets.
 */
package ru.yandex.yandexmapkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static ru.yandex.yandexmapkit.MapTestSupport.destroy;
import static ru.yandex.yandexmapkit.MapTestSupport.paint;
import static ru.yandex.yandexmapkit.MapTestSupport.serverPixel;
import static ru.yandex.yandexmapkit.MapTestSupport.show;
import static ru.yandex.yandexmapkit.MapTestSupport.showsLayer;
import static ru.yandex.yandexmapkit.MapTestSupport.waitFor;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.yandex.yandexmapkit.example.ExampleActivity;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

import stub.MapServerStub;
import unnamed.LongPoint;

/** Traffic jams; the rules they rest on are in unnamed.JamRulesTest. */
@RunWith(RobolectricTestRunner.class)
public class JamsTest {

   @Test
   public void semaphoreDrawsJamsOnEveryVisibleTileAndShowsTheNearestScore() {
      ExampleActivity activity = show(480, 640);
      MapController controller = activity.mapView.getMapController();
      assertTrue(showsLayer(controller, "map"));
      controller.semaphoreButton.performClick();
      assertTrue(controller.isJamsVisible());
      // Polls until every tile in view has at least one jam pixel, since a tile with none keeps a
      // count of 0.
      assertTrue(waitFor(() -> !jamsOnStreetsByTile(controller).containsValue(0)));

      // The nearest informer is the one at the centre of the district holding the map centre.
      int value = MapServerStub.informerValue((int) ((controller.getMap().getPosX() - MapServerStub.CITY_X0) >> 20),
         (int) ((controller.getMap().getPosY() - MapServerStub.CITY_Y0) >> 20));
      assertTrue(waitFor(() -> controller.semaphoreButton.getText().toString().equals(String.valueOf(value))));
      // Scores up to 3 take icon 3, scores 4 to 6 take icon 2, and higher scores take icon 1; a
      // score of 5, for example, gives semaphoreIcons[2].
      assertSame(controller.semaphoreIcons[value <= 3 ? 3 : value <= 6 ? 2 : 1], controller.semaphoreButton.getBackground());

      controller.semaphoreButton.performClick();
      assertFalse(controller.isJamsVisible());
      assertTrue(showsLayer(controller, "map"));
      destroy(activity);
   }

   /** For each 128-pixel map tile in view, how many pixels show a jam colour on the stand-in's streets. */
   private static Map<Long, Integer> jamsOnStreetsByTile(MapController controller) {
      Bitmap picture = paint(controller);
      // The shift turns zoom-23 coordinates into 128-pixel tiles, so at zoom 12 it is 30 − 12 =
      // 18.
      int shift = 30 - controller.getMap().getZoomLevel();
      Map<Long, Integer> counts = new HashMap<>();
      for (int y = 0; y < picture.getHeight(); y++) {
         for (int x = 0; x < picture.getWidth(); x++) {
            LongPoint point = controller.get23Point(new ScreenPoint(x, y));
            int colour = picture.getPixel(x, y) & 0xFFFFFF;
            // A jam pixel is pure red, yellow or green at a point where the server's map pixel is
            // 0, which is a street.
            boolean jam = (colour == 0xFF0000 || colour == 0xFFFF00 || colour == 0x00FF00) && serverPixel(controller, "map", x, y) == 0;
            // The key holds tile x in the high 32 bits and tile y in the low ones. Merging 0 for
            // every other pixel still creates an entry for a tile with no jams.
            counts.merge((point.x >> shift) << 32 | point.y >> shift, jam ? 1 : 0, Integer::sum);
         }
      }
      return counts;
   }
}
