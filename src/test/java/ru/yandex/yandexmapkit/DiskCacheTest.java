/*
 * Checks the tile disk cache through TileFileCache and the running example map. Tiles seen once
 * are drawn again when the server cannot be reached, and a hand-built offline cache file feeds a
 * custom layer. Queued writes keep only tiles inside the size and index limits, queued reads hand
 * back stored bytes and skip a duplicate, and the native store keeps the latest bytes across
 * deleteCache and createCache. Static state that tests share, such as Downloader.settings, the
 * mapkit.server property and MapSettings.forceUpdate, is reset in finally blocks, and the workers
 * that queueWrite and queueRead start are detached and joined.
 */
package ru.yandex.yandexmapkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.yandex.yandexmapkit.MapTestSupport.destroy;
import static ru.yandex.yandexmapkit.MapTestSupport.paint;
import static ru.yandex.yandexmapkit.MapTestSupport.server;
import static ru.yandex.yandexmapkit.MapTestSupport.serverPixel;
import static ru.yandex.yandexmapkit.MapTestSupport.show;
import static ru.yandex.yandexmapkit.MapTestSupport.showsLayer;
import static ru.yandex.yandexmapkit.MapTestSupport.waitFor;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.net.ServerSocket;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.yandex.yandexmapkit.example.ExampleActivity;
import ru.yandex.yandexmapkit.net.Downloader;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

import stub.MapServerStub;
import unnamed.LongPoint;
import unnamed.MapSettings;
import unnamed.Tile;
import unnamed.TileCache;
import unnamed.TileFileCache;

/** The disk cache: the native store and the offline cache files. */
@RunWith(RobolectricTestRunner.class)
public class DiskCacheTest {

   @Test
   public void aSecondStartWithoutTheServerShowsTheTilesSeenBefore() throws Exception {
      // The native store lives as long as the process; each test has its own data folder.
      new TileFileCache(RuntimeEnvironment.getApplication()).deleteCache();
      // Cleared before each start so that settings from an earlier start are not reused.
      Downloader.settings = null;
      ExampleActivity first = show(256, 256);
      assertTrue(showsLayer(first.mapView.getMapController(), "map"));
      destroy(first);
      String reachable = System.getProperty("mapkit.server");
      // Port 0 asks the system for a free port, and the socket closes when the try ends, so
      // nothing listens at the address set here and the second start can only draw from the disk
      // cache.
      try (ServerSocket closed = new ServerSocket(0)) {
         System.setProperty("mapkit.server", "http://127.0.0.1:" + closed.getLocalPort() + "/mapkit");
      }
      Downloader.settings = null;
      ExampleActivity second = show(256, 256);
      try {
         assertTrue(showsLayer(second.mapView.getMapController(), "map"));
      } finally {
         destroy(second);
         // Puts the earlier server address back and clears the settings again, so later tests
         // reach that server.
         System.setProperty("mapkit.server", reachable);
         Downloader.settings = null;
      }
   }

   /** Tile 4952, 2568 (hex 1358, a08) of zoom 12, the start, in layer 11 (custom: never downloaded). */
   @Test
   public void aTileInAnOfflineCacheFileIsDrawn() throws Exception {
      server();
      String store = new TileFileCache(RuntimeEnvironment.getApplication()).getCacheDirectory();
      new File(store, "config").mkdirs();
      try (FileWriter writer = new FileWriter(new File(store, "config/offline.xml"))) {
         // Layer 11 is declared only in this file under the cache directory, so its tiles can come
         // only from the file written below.
         writer.write("<map_layers><l request=\"sat\" id=\"11\" name=\"Offline\" service=\"0\"/></map_layers>");
      }
      // cache/<zoom>/<x digit 1, y digit 1>/<x digit 2, y digit 2, type>; the last two digits of
      // x (58) and y (08), bits interleaved, pick the index entry
      int index = 0;
      // Worked through: 0x58 has bits 3, 4 and 6 set, which go to positions 6, 8 and 12, and 0x08
      // has bit 3, which goes to position 7, so the index is 64 + 256 + 4096 + 128 = 4544.
      for (int bit = 0; bit < 8; bit++) {
         index |= (0x58 >> bit & 1) << 2 * bit | (0x08 >> bit & 1) << 2 * bit + 1;
      }
      // The file sits two folders above the cache directory. For x 1358 and y 0a08 the folder is 1
      // then 0, and the file name is 3, a and b, where b is type 11 in hex.
      File file = new File(new File(store).getParentFile().getParentFile(), "cache/12/10/3ab");
      file.getParentFile().mkdirs();
      byte[] png = png(4952, 2568);
      try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
         // A 10-byte header comes first, and the index of 6-byte entries starts right after it, at
         // offset 10.
         out.write(new byte[] {'Y', 'N', 'D', 'X', 1, 0, 10, 0, 0, 0});
         // Entry 4544 sits at 10 + 4544 * 6 = 27274. Its 4-byte offset points just past the entry,
         // to 27280, where the PNG goes, and its 2-byte length means the PNG has to stay under
         // 65536 bytes.
         out.seek(10 + index * 6);
         out.write(littleEndian(10 + index * 6 + 6, 4));
         out.write(littleEndian(png.length, 2));
         out.write(png);
      }
      ExampleActivity activity = show(256, 256);
      MapController controller = activity.mapView.getMapController();
      controller.setCurrentMapLayer(controller.findLayerById(11));
      // The check polls until every sampled point inside the tile matches. A tile out of view
      // gives -1, not 0, so it cannot pass just by being absent.
      assertTrue(waitFor(() -> mismatchesInTile(controller, paint(controller), 4952, 2568) == 0));
      destroy(activity);
   }

   @Test
   public void queueWriteStoresOnlyTilesWithinItsSizeAndIndexBounds() throws Exception {
      TileFileCache cache = new TileFileCache(RuntimeEnvironment.getApplication());
      Tile notDecoded = new Tile(RuntimeEnvironment.getApplication(), 0, 1, 1, 3, 14, "", false);
      notDecoded.setPureData(new byte[8]);
      // Each refused tile breaks one limit: 7 bytes, 65536 bytes, an x of 16, a y of 16, a y of
      // -1, zoom 24, or a tile built without the helper's flag.
      Tile[] refused = {tile(2, 1, 3, 14, 7), tile(3, 1, 3, 14, 65536), tile(16, 1, 3, 14, 8), tile(4, 16, 3, 14, 8),
         tile(5, -1, 3, 14, 8), tile(6, 1, 24, 14, 8), notDecoded};
      // These sit right at the limits that still pass: x and y of 15 with 8 bytes, and 65535
      // bytes.
      Tile[] stored = {tile(15, 15, 3, 14, 8), tile(7, 1, 3, 14, 65535)};
      for (Tile tile : refused) {
         cache.queueWrite(tile);
      }
      for (Tile tile : stored) {
         cache.queueWrite(tile);
      }
      // A worker clears a flush asked for while it starts up: ask until it is done.
      assertTrue(waitFor(() -> {
         cache.requestFlush();
         // The test takes the last queued tile reading back as the sign that the flush has run.
         return read(cache, stored[1]) != null;
      }));
      assertEquals(8, read(cache, stored[0]).length);
      assertEquals(65535, read(cache, stored[1]).length);
      for (Tile tile : refused) {
         assertNull(read(cache, tile));
      }
      // The result of detachWorker is joined so that no worker outlives the test.
      cache.detachWorker(true).join();
      // Without a flush asked for, a write is stored once 15 s have passed since the worker began.
      TileFileCache idle = new TileFileCache(RuntimeEnvironment.getApplication());
      Tile later = tile(8, 1, 3, 14, 8);
      idle.queueWrite(later);
      assertTrue(waitFor(() -> read(idle, later) != null));
      idle.detachWorker(true).join();
   }

   @Test
   public void queueReadQueuesATileOnceAndHandsItBackWithTheStoredBytes() throws Exception {
      ExampleActivity activity = show(128, 128);
      TileFileCache cache = new TileFileCache(RuntimeEnvironment.getApplication());
      byte[] bytes = {1, 2, 3, 4, 5, 6, 7, 8};
      cache.writeTile(7, 7, 3, 13, bytes);
      Tile first = tile(7, 7, 3, 13, 0), again = tile(7, 7, 3, 13, 0), other = tile(6, 7, 3, 13, 0), deepest = tile(9, 9, 23, 13, 0);
      // The worker starts in resolveRootPath, synchronized on the cache: it takes all four at once.
      synchronized (cache) {
         cache.queueRead(first);
         cache.queueRead(again);
         cache.queueRead(other);
         cache.queueRead(deepest);
      }
      // Status 3 marks a handled read, whether bytes were found (first), absent (other) or at zoom
      // 23 (deepest).
      assertTrue(waitFor(() -> first.status == 3 && other.status == 3 && deepest.status == 3));
      assertTrue(cache.enabled);
      assertArrayEquals(bytes, first.getPureData());
      assertNull(other.getPureData());
      // The tile again shares first's place, so it is skipped as a duplicate and is neither
      // handled nor filled.
      assertEquals(0, again.status);
      assertNull(again.getPureData());
      // Asked to reload every tile, an outdated one of a type that has no layer is taken as it is.
      Tile outdated = tile(7, 7, 3, 99, 8);
      outdated.outdated = true;
      // forceUpdate is static, so it is reset in finally to keep it from leaking into other tests.
      MapSettings.forceUpdate = true;
      try {
         TileCache.instance.requestTile(outdated, false);
      } finally {
         MapSettings.forceUpdate = false;
      }
      // requestTile had already handed the tile back when it returned, with no worker involved.
      assertEquals(3, outdated.status);
      cache.detachWorker(true).join();
      destroy(activity);
   }

   @Test
   public void theStoreKeepsTheLatestBytesOfEachTileThroughDeleteCacheAndCreateCache() {
      TileFileCache cache = new TileFileCache(RuntimeEnvironment.getApplication());
      cache.deleteCache();
      cache.writeTile(1, 2, 3, 12, new byte[] {1});
      cache.writeTile(1, 2, 3, 12, new byte[] {2, 2});
      cache.writeTile(2, 2, 3, 12, new byte[] {3});
      // The second write to 1, 2 replaced the first, and deleteCache leaves the store's entries in
      // place.
      cache.deleteCache();
      assertArrayEquals(new byte[] {2, 2}, read(cache, tile(1, 2, 3, 12, 0)));
      cache.deleteCache();
      cache.createCache();
      assertArrayEquals(new byte[] {2, 2}, read(cache, tile(1, 2, 3, 12, 0)));
      assertArrayEquals(new byte[] {3}, read(cache, tile(2, 2, 3, 12, 0)));
      // A place that was never written reads back as null.
      assertNull(read(cache, tile(3, 2, 3, 12, 0)));
   }

   /** A tile flagged cancelled (so written without a bitmap) holding that many zero bytes, none for 0. */
   private static Tile tile(int x, int y, int zoom, int type, int length) {
      Tile tile = new Tile(RuntimeEnvironment.getApplication(), 0, x, y, zoom, type, "", true);
      // A length of 0 leaves the data null, so read copies start empty.
      tile.setPureData(length == 0 ? null : new byte[length]);
      return tile;
   }

   /** The store's bytes for the tile's place. */
   private static byte[] read(TileFileCache cache, Tile tile) {
      // The copy starts with no data, so whatever it holds after readTilesAll came from the store.
      Tile copy = tile(tile.tileX, tile.tileY, tile.zoom, tile.type, 0);
      cache.readTilesAll(new Tile[] {copy});
      return copy.getPureData();
   }

   private static byte[] png(int x, int y) throws Exception {
      BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
      for (int py = 0; py < 128; py++) {
         for (int px = 0; px < 128; px++) {
            // Paints the 128-pixel tile from the sat pixels of MapServerStub at zoom 12, so the
            // drawn map can be compared with serverPixel.
            image.setRGB(px, py, MapServerStub.tilePixel("sat", x, y, 12, px, py));
         }
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ImageIO.write(image, "png", bytes);
      return bytes.toByteArray();
   }

   private static byte[] littleEndian(int value, int length) {
      byte[] bytes = new byte[length];
      for (int i = 0; i < length; i++) {
         // Low byte first: 27280, which is 0x6A90, becomes 0x90, 0x6A, 0, 0.
         bytes[i] = (byte) (value >> 8 * i);
      }
      return bytes;
   }

   /** Grid points in tile x, y of zoom 12 whose pixel is not the stand-in's "sat" one; -1 for none in it. */
   private static int mismatchesInTile(MapController controller, Bitmap picture, int x, int y) {
      int inside = 0, count = 0;
      // Only every 7th pixel, starting at 3, is sampled, which keeps the scan short.
      for (int sy = 3; sy < picture.getHeight(); sy += 7) {
         for (int sx = 3; sx < picture.getWidth(); sx += 7) {
            LongPoint point = controller.get23Point(new ScreenPoint(sx, sy));
            // Shifting by 18 turns zoom-23 coordinates into 128-pixel tiles of zoom 12: 23 − 12 =
            // 11 levels, plus 7 bits for 128 pixels.
            if (point.x >> 18 == x && point.y >> 18 == y) {
               inside++;
               if ((picture.getPixel(sx, sy) & 0xFFFFFF) != serverPixel(controller, "sat", sx, sy)) {
                  count++;
               }
            }
         }
      }
      return inside == 0 ? -1 : count;
   }
}
