/*
 * Holds one scan record as strings: a reason label, a UTC timestamp, optional GPS values, network
 * type names and lists of Wi-Fi and cell entries. CellWifiScanner fills it through the setters and
 * add methods, and toXml renders it as one chunk element for the upload body. Values are appended
 * into the XML exactly as given.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class ScanChunk{
	private String chunkType;
	private String time;
	private List bssids;
	private List cellInfos;
	private String gpsLat;
	private String gpsLon;
	private String gpsSpeed;
	private String gpsCourse;
	private String networkType;
	private String radioType;
	public ScanChunk(String reason,long timeMillis){
		chunkType = reason;
		// Time becomes day-month-year:hour-minute-second in UTC, e.g. timeMillis 0 gives
		// "01011970:000000".
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy:HHmmss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		time = sdf.format(timeMillis);
		bssids = new ArrayList();
		cellInfos = new ArrayList();
		// Empty defaults let toXml write empty attributes and skip the gps element when setGps is
		// never called.
		gpsCourse = gpsSpeed = gpsLon = gpsLat = networkType = radioType = "";
	}
	
	public void setGps(String gpsLat,String gpsLon,String gpsSpeed,String gpsCourse){
		this.gpsLat = gpsLat;
		this.gpsLon = gpsLon;
		this.gpsSpeed = gpsSpeed;
		this.gpsCourse = gpsCourse;
	}
	
	public void addBssid(String bssid,String ssid,String channel,String signalStrength,String age){
		bssids.add(new BssidEntry(bssid,ssid,channel,signalStrength,age));
	}

	public void setNetworkInfo(String networkType,String radioType) {
		this.networkType = networkType;
		this.radioType = radioType;
	}

	public void addCellInfo(String cellId,String lac,String operatorId,
			String countryCode,String signalStrength,String age){
		cellInfos.add(new CellInfoEntry(cellId,lac,operatorId,countryCode,signalStrength,age));
	}

	
	public String toXml(){
		StringBuilder sb = new StringBuilder(200);
		sb.append("<chunk type=\"").append(chunkType).append("\" ").append("time=\"").append(time).append("\" >");
		// The gps element appears only for a non-empty latitude; the bssids and cellinfos elements
		// are always written, and are empty when no entries were added.
		if(gpsLat != null && gpsLat.length() > 0){
			sb.append("<gps lat=\"").append(gpsLat).append("\" ").
			append("lon=\"").append(gpsLon).append("\" ").
			append("speed=\"").append(gpsSpeed).append("\" ").
			append("course=\"").append(gpsCourse).append("\" />");
		}
		sb.append("<bssids>");
		int i;
		int n = bssids.size();
		for(i = 0; i < n; i++){
			BssidEntry bssidEntry = (BssidEntry) bssids.get(i);
			// The SSID goes into the name attribute and the BSSID becomes the element text.
			sb.append("<bssid name=\"").append(bssidEntry.ssid).append("\" ").
				append("channel=\"").append(bssidEntry.channel).append("\" ").
				append("sigstr=\"").append(bssidEntry.signalStrength).append("\" ").
				append("age=\"").append(bssidEntry.age).append("\">").
				append(bssidEntry.bssid).append("</bssid>");
		}
		sb.append("</bssids>");
		// Network type and radio family set by setNetworkInfo become attributes of the cellinfos
		// element, shared by all its entries.
		sb.append("<cellinfos network_type=\"").append(networkType).
				   append("\" radio_type=\"").append(radioType).append("\">");
		n = cellInfos.size();
		for(i = 0; i < n; i++){
			CellInfoEntry entry = (CellInfoEntry) cellInfos.get(i);
			sb.append("<cellinfo cellid=\"").append(entry.cellId).append("\" ").append("lac=\"").append(entry.lac).append("\" ").
				append("operatorid=\"").append(entry.operatorId).append("\" ").append("countrycode=\"").append(entry.countryCode).
				append("\" ").append("sigstr=\"").append(entry.signalStrength).append("\" ").
				append("age=\"").append(entry.age).append("\" />");
		}
		sb.append("</cellinfos>");
		sb.append("</chunk>");

		return sb.toString();
	}
}
