package unnamed;

import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * The map's centre in level-23 units and its zoom.
 */
public class MapPosition {
   public int x;
   public int y;
   public int zoom;

   public MapPosition(int x, int y, int zoom) {
      this.x = x;
      this.y = y;
      this.zoom = zoom;
   }

   public GeoPoint getCenter() {
      return CoordConversion.toLL(new LongPoint(this.x, this.y));
   }
}
