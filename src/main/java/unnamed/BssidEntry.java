package unnamed;

/**
 * Plain holder read by ScanChunk.toXml; the byte argument of the private constructor is ignored.
 */
class BssidEntry{
	private BssidEntry(String bssid,String ssid,String channel,String signalStrength,
			String age,byte unused){
		this.bssid = bssid;
		this.ssid = ssid;
		this.channel = channel;
		this.signalStrength = signalStrength;
		this.age = age;
	}

	BssidEntry(String bssid,String ssid,String channel,String signalStrength,String age){
		this(bssid,ssid,channel,signalStrength,age,(byte) 0);
	}

	String bssid;
	String ssid;
	String channel;
	String signalStrength;
	String age;
}
