package unnamed;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.util.List;

/**
 * Reads the serving GSM cell, its signal strength and, when asked, the last Wi-Fi scan. attach
 * must run on a thread with a Looper: the signal listener reports on it.
 */
public class CellInfoProvider {
   /** At most this many Wi-Fi networks go into wifiNetworks. */
   private static final int MAX_WIFI = 10;

   private final boolean wantWifi;
   private TelephonyManager telephony;
   private WifiManager wifiManager;
   private PhoneStateListener listener;
   /** GSM ASU from the listener; 99 is unknown. */
   private volatile int asu = 99;

   public CellInfoProvider(boolean wantWifi) {
      this.wantWifi = wantWifi;
   }

   /** Listens for the signal strength; a listener attached before is detached first. */
   public void attach(Context context) {
      detach();
      this.telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
      this.listener = new PhoneStateListener() {
         @Override
         public void onSignalStrengthsChanged(SignalStrength strength) {
            CellInfoProvider.this.asu = strength.getGsmSignalStrength();
         }
      };
      this.telephony.listen(this.listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
   }

   public void detach() {
      if (this.listener != null) {
         this.telephony.listen(this.listener, PhoneStateListener.LISTEN_NONE);
         this.listener = null;
      }
   }

   /**
    * A new CellInfo for the serving cell, or null when there is no GSM cell or no operator.
    */
   public CellInfo getCellInfo() {
      CellLocation location = this.telephony.getCellLocation();
      if (!(location instanceof GsmCellLocation)) {
         return null;
      }
      GsmCellLocation gsm = (GsmCellLocation) location;
      String operator = this.telephony.getNetworkOperator();
      if (gsm.getCid() == -1 || gsm.getLac() == -1 || operator == null || operator.length() <= 3) {
         return null;
      }
      CellInfo info = new CellInfo();
      info.lac = gsm.getLac();
      info.cellId = gsm.getCid();
      info.countryCode = operator.substring(0, 3);
      info.operatorId = operator.substring(3);
      int asu = this.asu;
      if (asu != 99) {
         // ASU to dBm, as CellWifiScanner does for GSM
         info.hasSignalStrength = true;
         info.signalStrength = -113 + 2 * asu;
      }
      if (this.wantWifi && this.wifiManager != null && this.wifiManager.isWifiEnabled()) {
         List results = this.wifiManager.getScanResults();
         if (results != null && !results.isEmpty()) {
            // BSSID upper-cased without colons, then ':' and the level in dBm
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < results.size() && i < MAX_WIFI; i++) {
               ScanResult res = (ScanResult) results.get(i);
               if (i > 0) {
                  sb.append(',');
               }
               sb.append(res.BSSID.toUpperCase().replace(":", "")).append(':').append(res.level);
            }
            info.wifiNetworks = sb.toString();
         }
      }
      return info;
   }
}
