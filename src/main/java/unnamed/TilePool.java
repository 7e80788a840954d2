package unnamed;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The tiles in memory by key, least recently used first. Past maxTiles tiles or maxBitmaps bitmaps
 * it drops the least recently used tiles, or their bitmaps, of tiles not on screen: canRetry clear
 * and status not 1 or 2 (loading from the disk or the server). Tile's static synchronized methods
 * call it, so it never calls them under its own lock.
 */
public final class TilePool {
   private final int maxBitmaps;
   private final int maxTiles;
   // key to Tile; get moves a tile to the end, so the first one is the least recently used
   private final LinkedHashMap tiles = new LinkedHashMap();
   // held tiles that have a bitmap
   private final HashSet bitmaps = new HashSet();

   public TilePool(int maxBitmaps, int maxTiles) {
      this.maxBitmaps = maxBitmaps;
      this.maxTiles = maxTiles;
   }

   public synchronized Tile get(long key) {
      Long k = Long.valueOf(key);
      Tile tile = (Tile) this.tiles.remove(k);
      if (tile != null) {
         this.tiles.put(k, tile);
      }
      return tile;
   }

   public synchronized void put(long key, Tile tile) {
      this.tiles.put(Long.valueOf(key), tile);
      this.trim(tile);
   }

   /**
    * Marks the tile held under this tile's key as recently used.
    */
   public synchronized void touch(Tile tile) {
      this.get(tile.getKey());
   }

   public synchronized void clear() {
      this.tiles.clear();
      this.bitmaps.clear();
   }

   /**
    * Called just before the tile gets a bitmap; a tile the pool does not hold is not counted.
    */
   public synchronized void bitmapAdded(Tile tile) {
      if (this.tiles.get(Long.valueOf(tile.getKey())) == tile) {
         this.bitmaps.add(tile);
         this.trim(tile);
      }
   }

   public synchronized void bitmapRemoved(Tile tile) {
      this.bitmaps.remove(tile);
   }

   /**
    * The caller drops the tile's bitmap itself.
    */
   public synchronized void releaseTile(Tile tile) {
      this.bitmaps.remove(tile);
   }

   /**
    * Drops every bitmap of a tile not on screen.
    */
   public synchronized void releaseMemory() {
      for (Iterator it = this.bitmaps.iterator(); it.hasNext();) {
         Tile tile = (Tile) it.next();
         if (!isOnScreen(tile)) {
            it.remove();
            dropBitmap(tile);
         }
      }
   }

   private void trim(Tile keep) {
      Iterator it = this.tiles.values().iterator();
      while ((this.tiles.size() > this.maxTiles || this.bitmaps.size() > this.maxBitmaps) && it.hasNext()) {
         Tile tile = (Tile) it.next();
         if (tile == keep || isOnScreen(tile)) {
            continue;
         }
         if (this.tiles.size() > this.maxTiles) {
            it.remove();
         }
         if (this.bitmaps.remove(tile)) {
            dropBitmap(tile);
         }
      }
   }

   private static boolean isOnScreen(Tile tile) {
      return tile.canRetry || tile.status == 1 || tile.status == 2;
   }

   private static void dropBitmap(Tile tile) {
      // Never recycled: a drawing thread may still hold the bitmap.
      tile.bitmap = null;
      tile.loadedState = 0;
      tile.pendingSlot = -1;
      tile.lastHit = -1;
   }
}
