/*
 * Carries one set of collection settings between processes as an Android Parcelable. The
 * constructor fills twelve fields, the getters read them back, writeToParcel flattens them in a
 * fixed order, and CREATOR rebuilds an instance from a Parcel. The fields form two parallel
 * groups, one for Wi-Fi scans and one for traffic. Each group has a URL, an on flag, and interval
 * and retry values.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The collection settings handed to ScanUploader: Wi-Fi scan and traffic upload servers, flags
 * and intervals (seconds).
 */
public class TileRequest implements Parcelable {
   /**
    * Android finds this static field by the name CREATOR when it rebuilds a TileRequest, and the
    * creator's reading order has to match writeToParcel.
    */
   public static final Parcelable.Creator CREATOR = new MapItemParcelCreator();
   private String uuid;
   private String clid;
   private String wifiCollectUrl;
   private boolean wifiCollectEnabled;
   private int scanInterval;
   private int wifiSendInterval;
   private int wifiRetryTimeout;
   private String jamsCollectUrl;
   private boolean jamsCollectEnabled;
   private int pointInterval;
   private int jamsSendInterval;
   private int jamsRetryTimeout;

   /**
    * Nothing is checked here, so null URLs and zero or negative intervals are kept exactly as
    * passed.
    */
   public TileRequest(String uuid, String clid, String wifiCollectUrl, boolean wifiCollectEnabled,
         int scanInterval, int wifiSendInterval, int wifiRetryTimeout, String jamsCollectUrl,
         boolean jamsCollectEnabled, int pointInterval, int jamsSendInterval, int jamsRetryTimeout) {
      this.uuid = uuid;
      this.clid = clid;
      this.wifiCollectUrl = wifiCollectUrl;
      this.wifiCollectEnabled = wifiCollectEnabled;
      this.scanInterval = scanInterval;
      this.wifiSendInterval = wifiSendInterval;
      this.wifiRetryTimeout = wifiRetryTimeout;
      this.jamsCollectUrl = jamsCollectUrl;
      this.jamsCollectEnabled = jamsCollectEnabled;
      this.pointInterval = pointInterval;
      this.jamsSendInterval = jamsSendInterval;
      this.jamsRetryTimeout = jamsRetryTimeout;
   }

   public String getUuid() {
      return this.uuid;
   }

   public String getClid() {
      return this.clid;
   }

   public String getWifiCollectUrl() {
      return this.wifiCollectUrl;
   }

   public boolean isWifiCollectEnabled() {
      return this.wifiCollectEnabled;
   }

   public int getScanInterval() {
      return this.scanInterval;
   }

   public int getWifiSendInterval() {
      return this.wifiSendInterval;
   }

   public int getWifiRetryTimeout() {
      return this.wifiRetryTimeout;
   }

   public String getJamsCollectUrl() {
      return this.jamsCollectUrl;
   }

   public boolean isJamsCollectEnabled() {
      return this.jamsCollectEnabled;
   }

   public int getPointInterval() {
      return this.pointInterval;
   }

   public int getJamsSendInterval() {
      return this.jamsSendInterval;
   }

   public int getJamsRetryTimeout() {
      return this.jamsRetryTimeout;
   }

   /**
    * Returns 0 because nothing written to the parcel is a file descriptor.
    */
   public int describeContents() {
      return 0;
   }

   /**
    * Writes in the order MapItemParcelCreator reads; booleans as 1 or 0.
    */
   public void writeToParcel(Parcel parcel, int flags) {
      // Any field added or moved here has to be added or moved at the same place in the reader, or
      // every later value is read from the wrong offset.
      parcel.writeString(this.uuid);
      parcel.writeString(this.clid);
      parcel.writeString(this.wifiCollectUrl);
      // The flag is written as an int, so the reader must turn it back into a boolean.
      parcel.writeInt(this.wifiCollectEnabled ? 1 : 0);
      parcel.writeInt(this.scanInterval);
      parcel.writeInt(this.wifiSendInterval);
      parcel.writeInt(this.wifiRetryTimeout);
      parcel.writeString(this.jamsCollectUrl);
      parcel.writeInt(this.jamsCollectEnabled ? 1 : 0);
      parcel.writeInt(this.pointInterval);
      parcel.writeInt(this.jamsSendInterval);
      parcel.writeInt(this.jamsRetryTimeout);
   }
}
