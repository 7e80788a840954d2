package unnamed;

/**
 * The zooms, both inclusive, at which a feature of the startup settings is allowed.
 */
final class ZoomRange {
   int minZoom;
   int maxZoom;

   ZoomRange(int minZoom, int maxZoom) {
      this.minZoom = minZoom;
      this.maxZoom = maxZoom;
   }
}
