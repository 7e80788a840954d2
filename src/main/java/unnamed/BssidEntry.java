/*
 * One Wi-Fi access point reading held as five strings, created by ScanChunk.addBssid with values
 * passed through unchanged.
 */
package unnamed;

/**
 * Plain holder read by ScanChunk.toXml.
 */
class BssidEntry{
	BssidEntry(String bssid,String ssid,String channel,String signalStrength,String age){
		this.bssid = bssid;
		this.ssid = ssid;
		this.channel = channel;
		this.signalStrength = signalStrength;
		this.age = age;
	}

	String bssid;
	String ssid;
	String channel;
	String signalStrength;
	String age;
}
