package unnamed;

/**
 * A cache file found by TileFileCache.collectFiles: its directory and its name.
 */
final class CacheFileEntry {
   String directory;
   String fileName;

   CacheFileEntry(String directory, String fileName) {
      this.directory = directory;
      this.fileName = fileName;
   }
}
