/*
 * Tests the traffic-jam rules in the kit's package-private classes. It covers how StyleParser
 * picks a style, how a JamTile's meta times make it expired or stale, how JamTileLayer picks a
 * tile across zooms, and how informer colours become levels that drive the jams button. Each input
 * is a small XML string parsed with XmlReader; styles are parsed from windows-1251 bytes through
 * Cp1251Reader.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.example.ExampleActivity;

/** The rules traffic jams rest on; in this package for the kit's package-private parts. */
@RunWith(RobolectricTestRunner.class)
public class JamRulesTest {

   @Test
   public void stylesAreChosenBySpeedRangeFirstThenById() throws Exception {
      StyleParser styles = new StyleParser();
      // Four styles: 1 for speeds 0 to 20, 2 for 20 to 40, 25 with no range, and 30 for 40 to
      // 1000, each drawn for zooms 0 to 11.
      String xml = "<styles>" + style(1, "0", "20") + style(2, "20", "40") + style(25, "", "") + style(30, "40", "1000") + "</styles>";
      XmlReader.parse(styles, new Cp1251Reader(new ByteArrayInputStream(xml.getBytes("windows-1251"))));
      // 10 lies in style 1's range, so style 1 wins over the asked id 2.
      assertSame(styles.tileStyles[1], styles.findStyles(2, 11, 10f));
      // 20 goes to style 2, so a range includes its lower bound but not its upper.
      assertSame(styles.tileStyles[2], styles.findStyles(1, 11, 20f));
      // Id 30 is found in extraStyles, while ids 1 and 2 sit in tileStyles by index.
      assertSame(styles.extraStyles.get(30), styles.findStyles(1, 11, 40f));
      // A negative speed fits no range, so the id decides.
      assertSame(styles.extraStyles.get(25), styles.findStyles(25, 11, -1f));
      // 5000 is above every range and falls back to id 2.
      assertSame(styles.tileStyles[2], styles.findStyles(2, 11, 5000f));
      // The result is indexed by zoom; 12 is outside the 0 to 11 block, so that slot is null.
      assertNull(styles.findStyles(2, 12, 10f)[12]);
      // Hex FFFF0000 is read as the ARGB int 0xFFFF0000.
      assertEquals(0xFFFF0000, styles.tileStyles[1][11].lineColor);

      char[] yi = new char[2];
      // Two bytes from the upper half of windows-1251 must decode to the asserted Cyrillic
      // letters, not to their Latin-1 characters.
      new Cp1251Reader(new ByteArrayInputStream(new byte[] {(byte) 0xAF, (byte) 0xBF})).read(yi, 0, 2);
      assertEquals("\u0407\u0457", new String(yi));
   }

   @Test
   public void jamTilesExpireAtNextUpdateAndGoStaleAtJamsExpireIn() {
      JamTile tile = jamTile("<meta><next_update>60</next_update><jams_expire_in>600</jams_expire_in></meta>");
      assertFalse(tile.isExpired() || tile.isStale());
      // At 61 s old the tile is past next_update's 60 s but under jams_expire_in's 600 s.
      tile.timestamp -= 61000;
      assertTrue(tile.isExpired());
      assertFalse(tile.isStale());
      // Now 601 s old, so it is past 600 s and stale as well.
      tile.timestamp -= 540000;
      assertTrue(tile.isStale());

      JamTile bare = jamTile("<meta></meta>");
      // With neither element, a tile 1 ms old is already both expired and stale.
      bare.timestamp -= 1;
      assertTrue(bare.isExpired() && bare.isStale());

      JamTile unreadable = jamTile("<meta><next_update>soon</next_update><jams_expire_in>later</jams_expire_in></meta>");
      // Non-numeric values do not act like missing ones: at 119 s old the tile is neither.
      unreadable.timestamp -= 119000;
      assertFalse(unreadable.isExpired() || unreadable.isStale());
   }

   @Test
   public void findTileTakesTheExactZoomElseTheNearestThenTheLower() {
      JamTileLayer layer = new JamTileLayer(null);
      // The target is x 100, y 100 at zoom 10, and no zoom-10 tile exists yet.
      Tile tile = new Tile(RuntimeEnvironment.getApplication(), 0, 100, 100, 10, 1, "map", false);
      layer.tiles[7] = wide(7);
      layer.tiles[11] = wide(11);
      // Zoom 11 is one step away and zoom 7 three, so 11 wins.
      assertSame(layer.tiles[11], layer.findTile(tile));
      layer.tiles[9] = wide(9);
      // With 9 and 11 both one step away, the lower zoom wins.
      assertSame(layer.tiles[9], layer.findTile(tile));
      // Changing only x to 1500 gives null, so a candidate must also cover the tile's position.
      assertNull(layer.findTile(new Tile(RuntimeEnvironment.getApplication(), 0, 1500, 100, 10, 1, "map", false)));
      assertNull(layer.findTile(new Tile(RuntimeEnvironment.getApplication(), 0, 100, 100, JamTileLayer.minZoom - 1, 1, "map", false)));
      layer.tiles[10] = new JamTile(10, 1 << 30, 0, 1 << 20, 1 << 20);
      // A zoom-10 tile that covers another place blocks any fallback to 9 or 11: the exact zoom is
      // taken or nothing is.
      assertNull(layer.findTile(tile));
   }

   @Test
   public void informersTakeTheirLevelFromTheColourAndOthersShowNoScore() {
      // Informers: red 9, yellow 5, green 2, blue 4, one with value 7 and no colour, and a red one
      // whose value is not a number.
      JamTile tile = jamTile("<meta><jam_informers>" + informer("9", "red") + informer("5", "yellow") + informer("2", "green")
         + informer("4", "blue") + "<informer lat=\"55.7\" lon=\"37.6\" value=\"7\"/>" + informer("many", "red") + "</jam_informers></meta>");
      // The non-numeric value is dropped, which leaves five.
      assertEquals(5, tile.informerCount);
      int[] levels = new int[5], counts = new int[5];
      for (int i = 0; i < 5; i++) {
         levels[i] = tile.informers[i].level;
         counts[i] = tile.informers[i].count;
      }
      // Red gives level 1, yellow 2 and green 3; blue and a missing colour both give 4; count
      // holds the value.
      assertArrayEquals(new int[] {1, 2, 3, 4, 4}, levels);
      assertArrayEquals(new int[] {9, 5, 2, 4, 7}, counts);

      MapController controller = Robolectric.buildActivity(ExampleActivity.class).setup().get().mapView.getMapController();
      new JamsLevelUpdater(controller, tile.informers[0]).run();
      // A level-1 informer shows its count, 9, on the button.
      assertEquals("9", controller.semaphoreButton.getText().toString());
      new JamsLevelUpdater(controller, tile.informers[3]).run();
      // A level-4 informer shows no number, takes the icon at index 4, and leaves pendingLayer at
      // -1.
      assertEquals("", controller.semaphoreButton.getText().toString());
      assertSame(controller.semaphoreIcons[4], controller.semaphoreButton.getBackground());
      assertEquals(-1, controller.pendingLayer);
   }

   /**
    * One style whose single zoom block, 0 to 11, draws a width-3 line in FFFF0000; empty speed
    * bounds become empty attributes.
    */
   private static String style(int id, String from, String to) {
      return "<style id=\"" + id + "\" speed_from=\"" + from + "\" speed_to=\"" + to + "\">"
         + "<zoom from=\"0\" to=\"11\"><line_color>FFFF0000</line_color><line_width>3</line_width></zoom></style>";
   }

   private static String informer(String value, String colour) {
      return "<informer lat=\"55.7\" lon=\"37.6\" value=\"" + value + "\" color=\"" + colour + "\"/>";
   }

   private static JamTile jamTile(String inner) {
      // A zoom-10 tile with a one-unit box; tests age it by moving its timestamp back.
      JamTile tile = new JamTile(10, 0, 0, 1, 1);
      XmlReader.parse(tile, new StringReader("<tjam_tracks>" + inner + "</tjam_tracks>"));
      return tile;
   }

   private static JamTile wide(int zoom) {
      // The box is 2^30 units on a side from the origin, far larger than jamTile's.
      return new JamTile(zoom, 0, 0, 1 << 30, 1 << 30);
   }
}
