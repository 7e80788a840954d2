package ru.yandex.yandexmapkit.utils;

import unnamed.LongPoint;

/**
 * Conversions between degrees and level-23 map units: Mercator on the WGS84 ellipsoid, the world
 * 2^31 units wide, x growing east from 180 W and y growing south from the top edge.
 */
public final class CoordConversion {
   private static final double WORLD = 2147483648.0D;
   private static final double E = 0.0818191908426D;
   private static final double EARTH_RADIUS = 6371000.0D;

   private CoordConversion() {
   }

   /**
    * Fills reuse (a new point when null) and returns it. 55.75 N 37.62 E gives x 1298153865,
    * y 673264534.
    */
   public static LongPoint toXY(GeoPoint point, LongPoint reuse) {
      LongPoint result = reuse != null ? reuse : new LongPoint();
      double phi = Math.toRadians(point.getLat());
      double es = E * Math.sin(phi);
      double merc = Math.log(Math.tan(Math.PI / 4 + phi / 2) * Math.pow((1 - es) / (1 + es), E / 2));
      result.x = Math.round((point.getLon() + 180.0D) / 360.0D * WORLD);
      result.y = Math.round((1 - merc / Math.PI) / 2 * WORLD);
      return result;
   }

   /**
    * The inverse of toXY; the latitude is found by iteration.
    */
   public static GeoPoint toLL(LongPoint point) {
      double lon = point.x / WORLD * 360.0D - 180.0D;
      double t = Math.exp(-(1 - 2 * point.y / WORLD) * Math.PI);
      double phi = Math.PI / 2 - 2 * Math.atan(t);
      for (int i = 0; i < 10; i++) {
         double es = E * Math.sin(phi);
         phi = Math.PI / 2 - 2 * Math.atan(t * Math.pow((1 - es) / (1 + es), E / 2));
      }
      return new GeoPoint(Math.toDegrees(phi), lon);
   }

   /**
    * The great-circle distance in metres (haversine).
    */
   public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
      double dLat = Math.toRadians(lat2 - lat1);
      double dLon = Math.toRadians(lon2 - lon1);
      double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
      return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a));
   }

   /**
    * The point the given number of metres north of point.
    */
   public static GeoPoint getPointLLaddMetrs(GeoPoint point, int metres) {
      return new GeoPoint(point.getLat() + Math.toDegrees(metres / EARTH_RADIUS), point.getLon());
   }
}
