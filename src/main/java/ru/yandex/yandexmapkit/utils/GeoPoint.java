/*
 * A mutable latitude/longitude pair in degrees that travels through a Parcel as two doubles.
 * Equality uses Double.compare on both fields, so NaN equals NaN while 0.0 and -0.0 differ;
 * hashCode follows the same bit patterns.
 */
package ru.yandex.yandexmapkit.utils;

import android.os.Parcel;
import android.os.Parcelable;

import unnamed.GeoPointCreator;

/**
 * A point in degrees of latitude and longitude (WGS84).
 */
public class GeoPoint implements Parcelable {
   public static final Parcelable.Creator CREATOR = new GeoPointCreator();
   private double lat;
   private double lon;

   /**
    * Both coordinates start at 0.0.
    */
   public GeoPoint() {
   }

   public GeoPoint(double lat, double lon) {
      this.lat = lat;
      this.lon = lon;
   }

   public double getLat() {
      return this.lat;
   }

   public double getLon() {
      return this.lon;
   }

   public void setLat(double lat) {
      this.lat = lat;
   }

   public void setLon(double lon) {
      this.lon = lon;
   }

   public boolean equals(Object o) {
      if (!(o instanceof GeoPoint)) {
         return false;
      }
      GeoPoint p = (GeoPoint) o;
      return Double.compare(this.lat, p.lat) == 0 && Double.compare(this.lon, p.lon) == 0;
   }

   /**
    * The hash depends on mutable fields: changing lat or lon of a point held in a hash set loses
    * it there.
    */
   public int hashCode() {
      long bits = Double.doubleToLongBits(this.lat) * 31 + Double.doubleToLongBits(this.lon);
      return (int) (bits ^ (bits >>> 32));
   }

   public int describeContents() {
      return 0;
   }

   /**
    * Writes lat then lon, the order GeoPointCreator reads them.
    */
   public void writeToParcel(Parcel parcel, int flags) {
      parcel.writeDouble(this.lat);
      parcel.writeDouble(this.lon);
   }
}
