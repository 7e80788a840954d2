/*
 * Collects Wi-Fi and cell-tower readings into a list of ScanChunk objects for later upload. A
 * recordScan call comes from callers or from data-connection changes heard through the
 * PhoneStateListener overloads. Each call builds one chunk holding the recent GPS fix from
 * setGpsFix, the Wi-Fi results the platform currently holds and the neighbouring cells, then may
 * request a fresh Wi-Fi scan so later calls read newer results. The chunk list, GPS fields and
 * scan timestamp are shared state guarded by the instance lock on the synchronized methods.
 * Callers read the list with getChunks, empty it with clear, and call stopListening to end
 * telephony callbacks.
 */
package unnamed;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CellWifiScanner extends PhoneStateListener  {
	
	private TelephonyManager telephony;
	
	private WifiManager wifiManager;

	/**
	 * Live list of ScanChunk objects in recording order; getChunks hands out this same list, not a
	 * copy.
	 */
	private List chunks;

	/**
	 * Time of the last startScan request; zero makes the first recordScan request a scan at once.
	 */
	private long lastScanTime;
	
	/**
	 * Both operator parts are split in the constructor from the network operator code; they are
	 * null when that code is too short, and cell entries then carry empty operator fields.
	 */
	private String mnc;
	
	private String mcc;

    /**
     * Names for network type codes, keyed by boxed Integer; addCellInfo looks up the current type
     * here, so a code not in the map yields a null name.
     */
    public static Map networkTypeNames;
	
	/**
	 * Latest data network type, set in the constructor and on every data-state callback, and
	 * reported in each chunk's cell section.
	 */
	private int networkType;

	/**
	 * Last fix from setGpsFix; gpsTime is its timestamp, which applyGps uses to judge freshness.
	 */
	private String gpsLat;
	private String gpsLon;
	private String gpsSpeed;
	private String gpsCourse;
	private long gpsTime;
	
    /**
     * Empty parameter and argument lists for the reflective lookups and calls in addCellInfo.
     */
    private static final Class[] NO_CLASSES = new Class[] {};
    private static final Object[] NO_ARGS = new Object[] {};

    /**
     * Local copies of the network type codes, used only as keys of networkTypeNames.
     */
    private static final int NETWORK_TYPE_IDEN = 11;
    private static final int NETWORK_TYPE_UNKNOWN = 0;
    private static final int GSM_TYPE_GPRS = 1;
    private static final int GSM_TYPE_EDGE = 2;
    private static final int GSM_TYPE_UMTS = 3;
    private static final int GSM_TYPE_HSDPA = 8;
    private static final int GSM_TYPE_HSUPA = 9;
    private static final int GSM_TYPE_HSPA = 10;
    private static final int CDMA_TYPE_CDMA = 4;
    private static final int CDMA_TYPE_EVDO_0 = 5;
    private static final int CDMA_TYPE_EVDO_A = 6;
    private static final int CDMA_TYPE_1xRTT = 7;

    static {
        networkTypeNames = new HashMap();
        networkTypeNames.put(GSM_TYPE_GPRS, "GPRS");
        networkTypeNames.put(GSM_TYPE_EDGE, "EDGE");
        networkTypeNames.put(GSM_TYPE_UMTS, "UMTS");
        networkTypeNames.put(GSM_TYPE_HSDPA, "HSDPA");
        networkTypeNames.put(GSM_TYPE_HSUPA, "HSUPA");
        networkTypeNames.put(GSM_TYPE_HSPA, "HSPA");
        networkTypeNames.put(CDMA_TYPE_CDMA, "CDMA");
        networkTypeNames.put(CDMA_TYPE_EVDO_0, "EVDO_0");
        networkTypeNames.put(CDMA_TYPE_EVDO_A, "EVDO_A");
        networkTypeNames.put(CDMA_TYPE_1xRTT, "1xRTT");
        networkTypeNames.put(NETWORK_TYPE_IDEN, "IDEN");
        networkTypeNames.put(NETWORK_TYPE_UNKNOWN, "UNKNOWN");
    }
	
	public CellWifiScanner(Context ctx) {
		telephony = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		telephony.listen(this, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
		String operator = telephony.getNetworkOperator();
		// A code such as "25001" splits into country part "250" and operator part "01"; four
		// characters is the minimum, since three would leave no operator part.
		if(operator != null && operator.length() > 3) {
			mcc = operator.substring(0, 3);
			mnc = operator.substring(3);
		}
		else{
			mcc = mnc = null;
			// Without an operator code the data-state listener is dropped at once, so
			// data-connection changes trigger no scans.
			telephony.listen(this, PhoneStateListener.LISTEN_NONE);
		}
		
		wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		chunks = new ArrayList();
		lastScanTime = 0;
		gpsTime = 0;
		// Seeds the type reported until the first data-state callback arrives.
		networkType = telephony.getNetworkType();
	}

	public void stopListening() {
		telephony.listen(this, PhoneStateListener.LISTEN_NONE);
	}

	public List getChunks() {
		return chunks;
	}

    public void onDataConnectionStateChanged(int state) {
        // The two overloads test complementary version ranges, so on any given platform only one
        // of them forwards to handleDataState.
        if(MapUtils.sdkVersion < 7) {
	    	handleDataState(state, telephony.getNetworkType());
	    }
    }

    public void onDataConnectionStateChanged(int state, int networkType) {
        if(MapUtils.sdkVersion >= 7) {
	    	handleDataState(state, networkType);
	    }
    }

	private void handleDataState(int state, int networkType) {
        // The type is kept for any state, but only connected and disconnected record a chunk;
        // other states such as connecting do nothing more.
        this.networkType = networkType;
		switch (state) {
        case TelephonyManager.DATA_DISCONNECTED:
        	recordScan("disconnected",System.currentTimeMillis());
            break;
        case TelephonyManager.DATA_CONNECTED:
        	recordScan("connected",System.currentTimeMillis());
            break;
        }
	}

    /**
     * Groups type codes by radio family; -1 gives "NONE", and any code not listed gives "UNKNOWN".
     */
    private static String getNetworkGeneration(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            {
                return "GSM";
            }
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            {
                return "CDMA";
            }
            case TelephonyManager.NETWORK_TYPE_IDEN:
            {
                return "IDEN";
            }
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            {
                return "UNKNOWN";
            }
            case -1:
            {
                return "NONE";
            }
        }

        return "UNKNOWN";
    }
	
	public synchronized void clear() {
		chunks.clear();
	}

	/**
	 * Runs under the instance lock, so it cannot interleave with clear, setGpsFix or another scan.
	 * Any Throwable is swallowed, and a failure before chunks.add leaves no chunk for this call.
	 */
	public synchronized void recordScan(String reason,long timeMillis){
		try{
			ScanChunk chunk = new ScanChunk(reason,timeMillis);

			applyGps(chunk);
			if(wifiManager != null && wifiManager.isWifiEnabled()) {
				List results = wifiManager.getScanResults();
				// These are the results of the last platform scan, which may predate this call;
				// the startScan request below refreshes them for later calls.
				if(results != null && results.size() > 0){
					int i, n = results.size();
					for(i = 0; i < n; i++){
						ScanResult res = (ScanResult) results.get(i);
						// The BSSID is upper-cased and stripped of colons, e.g.
						// "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF".
						char[] macChars = res.BSSID.toUpperCase().toCharArray();
						StringBuilder macOut = new StringBuilder(12);
						for(int j = 0; j < macChars.length; j++){
							char sym = macChars[j];
							if(sym != ':') {
								macOut.append(sym);
							}
						}
						// The SSID is Base64-encoded from its default-charset bytes; channel and
						// age stay empty and the signal level is stored as its decimal string.
						chunk.addBssid(macOut.toString(),Base64Encoder.encodeBase64(res.SSID.getBytes()),"",
								String.valueOf(res.level),"");
					}
					
				}
			}
			
			addCellInfo(chunk);

			chunks.add(chunk);
			
			// A timestamp earlier than the last scan, e.g. after a clock change, only rewinds
			// lastScanTime, so a scan is requested once 30000 ms pass from the new value.
			if(lastScanTime > timeMillis) {
				lastScanTime = timeMillis;
			}
			else if(timeMillis - lastScanTime > 30000) {
				// If startScan throws, the call sleeps 300 ms while still holding the lock, then
				// returns without retrying.
				try{
					this.lastScanTime = timeMillis;
					wifiManager.startScan();
				}catch(Throwable ex){
					try{
						Thread.sleep(300);
					}catch(Exception ex1){}
				}
			}
		}catch(Throwable tw){
		}
	}

	public synchronized void setGpsFix(String gpsLat,String gpsLon,String gpsSpeed,String gpsCourse, long time){
		this.gpsLat = gpsLat;
		this.gpsLon = gpsLon;
		this.gpsSpeed = gpsSpeed;
		this.gpsCourse = gpsCourse;
		this.gpsTime = time;
	}

	/**
	 * A fix applies only if its latitude is non-empty and it is under 2000 ms old; one older than
	 * 2000 ms is erased so it cannot be reused, and at exactly 2000 ms neither branch runs.
	 * Example: a fix set at t is attached at t+1500 and cleared at t+2500.
	 */
	private synchronized void applyGps(ScanChunk chunk){
		if(gpsLat != null && gpsLat.length() > 0 && 
				System.currentTimeMillis() - gpsTime < 2000) {
			chunk.setGps(gpsLat,gpsLon,gpsSpeed,gpsCourse);
		}
		else if(System.currentTimeMillis() - gpsTime > 2000) {
			gpsLat = gpsLon = gpsSpeed = gpsCourse = null;
		}
	}

	/**
	 * Called from recordScan under its lock. The chunk's type name and family come from the field
	 * networkType, while each neighbour's own type comes from the reflective lookup below.
	 */
	private void addCellInfo(ScanChunk chunk){
		TelephonyManager telephony = this.telephony;
        int signalStrength = 0;

        if(telephony != null) {
        	chunk.setNetworkInfo((String) networkTypeNames.get(networkType),
        			getNetworkGeneration(networkType));
            List neighbors = telephony.getNeighboringCellInfo();
            // Null (newer systems no longer report neighbours) counts as no neighbours.
            Iterator nci = neighbors != null ? neighbors.iterator() : new ArrayList().iterator();
            
            while(nci.hasNext()) {
                NeighboringCellInfo neighbor = (NeighboringCellInfo) nci.next();
				// Reflection reaches getLac, getNetworkType and getPsc, which may be missing on
				// the running platform; a failed lookup leaves lac at -1, the type at 0 and cid
				// unchanged.
				int lac = -1;
				int cid = neighbor.getCid();
                try{
                        Method m = NeighboringCellInfo.class.getMethod("getLac", NO_CLASSES);

                        if(m != null) {
                            lac = (Integer) m.invoke(neighbor, NO_ARGS);
                        }
                }
                catch(Throwable th) {}
                
				int networkType = 0;
                try {
            		Method m = NeighboringCellInfo.class.getMethod("getNetworkType", NO_CLASSES);
            		if(m != null){
            			networkType = (Integer) m.invoke(neighbor, NO_ARGS);
            		}
            	    }
	            catch(Throwable th) {}
				
                signalStrength = neighbor.getRssi();
                // With no cell id, the primary scrambling code is used in its place; a neighbour
                // still at -1 after that is skipped.
                if(cid == -1) {
                	try {
                		Method m = NeighboringCellInfo.class.getMethod("getPsc", NO_CLASSES);
                		if(m != null){
                			cid = (Integer) m.invoke(neighbor, NO_ARGS);
                		}
                	    }
                	    catch(Throwable th) {}
                }
                if(cid != -1) {
                	String sLac = lac != -1? String.valueOf(lac): "";
                	String sMnc = this.mnc != null? this.mnc: "";
                	String sMcc = this.mcc != null? this.mcc: "";
                	String rssi = "";
                	// 99 marks an unknown signal and gives an empty value. For GSM-family
                	// neighbours the reading becomes dBm as -113 + 2 × value, e.g. 10 gives -93;
                	// others are stored unchanged, as is any neighbour whose type lookup failed,
                	// since type 0 maps to "UNKNOWN".
                	if(signalStrength != 99){
                		if("GSM".equals(CellWifiScanner.getNetworkGeneration(networkType))){
                			rssi = String.valueOf(-113 + 2 * signalStrength);
                		}
                		else{
                    		rssi = String.valueOf(signalStrength);
                		}
                	}
                	chunk.addCellInfo(String.valueOf(cid),sLac,sMnc,sMcc,rssi,"");
                }
            }
        }
	}

}
