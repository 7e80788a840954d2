package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * One serving cell as CellInfoProvider read it, and where the cell-location server put it. Two
 * cells are equal when lac, cellId, operatorId and countryCode are.
 */
public class CellInfo {
   public int lac;
   public int cellId;
   /** MNC. */
   public String operatorId;
   /** MCC. */
   public String countryCode;
   public boolean hasSignalStrength;
   /** dBm. */
   public int signalStrength;
   /** "BSSID:level,..." or null. */
   public String wifiNetworks;
   public double latitude;
   public double longitude;
   /** Precision in level-23 units. */
   public int radius;
   /** Level-23 position. */
   public long x;
   public long y;

   /**
    * Reads the reply {@code <location lat="55.75" lon="37.62" precision="800"/>}. An error reply
    * or anything else gives false and leaves the fields as they were.
    */
   public boolean parse(byte[] reply) {
      final String[] values = new String[3];
      try {
         XmlReader.parse(new XmlHandler() {
            public void startTag(String name, AttributeMap attrs) {
               if (name.equals("location")) {
                  values[0] = attrs.get("lat");
                  values[1] = attrs.get("lon");
                  values[2] = attrs.get("precision");
               }
            }

            public void endTag(String name) {
            }

            public void characters(char[] chars, int length) {
            }
         }, new InputStreamReader(new ByteArrayInputStream(reply), "UTF-8"));
         double lat = Double.parseDouble(values[0]);
         double lon = Double.parseDouble(values[1]);
         int precision = (int) Double.parseDouble(values[2]);
         GeoPoint geo = new GeoPoint(lat, lon);
         LongPoint center = CoordConversion.toXY(geo, null);
         LongPoint edge = CoordConversion.toXY(CoordConversion.getPointLLaddMetrs(geo, precision), null);
         this.latitude = lat;
         this.longitude = lon;
         this.x = center.x;
         this.y = center.y;
         this.radius = (int) Math.abs(edge.y - center.y);
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   @Override
   public boolean equals(Object o) {
      if (!(o instanceof CellInfo)) {
         return false;
      }
      CellInfo other = (CellInfo) o;
      return this.lac == other.lac && this.cellId == other.cellId
         && this.operatorId.equals(other.operatorId) && this.countryCode.equals(other.countryCode);
   }

   @Override
   public int hashCode() {
      return ((this.lac * 31 + this.cellId) * 31 + this.operatorId.hashCode()) * 31
         + this.countryCode.hashCode();
   }
}
