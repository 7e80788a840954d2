/*
 * Runs a background loop that collects two kinds of data for upload: GPS track points for traffic,
 * kept in an XML buffer, and Wi-Fi and cell scans, kept by a CellWifiScanner. Every two seconds
 * run takes the current GPS fix and adds a point with a recent average speed at the configured
 * interval. At the send interval it asks the map's Downloader for job type 2, and sampleAndSend
 * does the same for scans with job type 1. The Downloader calls back getJob to build each gzip
 * multipart request and onJobResult to decide on a retry. startSending must run first, since a
 * null config disables both kinds.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.net.DownloadHandler;
import ru.yandex.yandexmapkit.net.DownloadJob;
import ru.yandex.yandexmapkit.net.Downloader;
import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public final class ScanUploader implements Runnable,DownloadHandler {

	/**
	 * Part names for the scan upload; their order matches GZIP_PARAM_TYPES and the byte arrays
	 * built in getJob(1).
	 */
	private static final String[] GZIP_PARAM_NAMES = new String[]{"data","uuid","gzip"};
	private static final String[] GZIP_PARAM_TYPES = new String[]{"application/gzip","text/plain","text/plain"};
	private static final Object lock = new Object();
	/**
	 * Body of the "gzip" and "compressed" parts.
	 */
	private static final byte[] ONE = "1".getBytes();
	
	/**
	 * Five parts for the track upload, matched by position to PARAM_TYPES and the arrays in
	 * getJob(2).
	 */
	private static final String[] PARAM_NAMES = new String[]{"data","uuid","packetid","compressed","oauth_token"};
	private static final String[] PARAM_TYPES = new String[]{"application/gzip","text/plain","text/plain",
		"text/plain","text/plain"};
	
	/** Ключ подписи пакета */
	private static final byte[] signingKey = "SIGNING_KEY_PLACEHOLDER".getBytes();

    /**
     * Config intervals and timeouts are in seconds and are multiplied by this.
     */
    private static final int MILLI_IN_SEC = 1000;
    /** Пауза между итерациями потока отправки */
	private static final int SEND_DELAY = 2000;
	
	private LinkedList locations = new LinkedList();
	
	private List jamsScores = new ArrayList();

	/**
	 * Track-point XML awaiting upload; an empty buffer is reopened by resetBuffer before the first
	 * point.
	 */
	private StringBuilder buffer = new StringBuilder(32*1024);
	
	private long lastPointTime;

	/** последнее время отправки собранных от устройства WiFi и базовых станций данных */ 
	private long lastWifiSend;

	private long lastJamsSend;

	private long lastNormalScan;

	/**
	 * speeds and times form a ring of the last 100 GPS fixes, with index at the newest; its start
	 * value of -1 makes the first fix land in slot 0.
	 */
	private float[] speeds;

	private long [] times;

	private MapController mapController;

	private Context context;

	private Thread senderThread;

	/**
	 * Volatile because stopSending writes it from another thread while run reads it.
	 */
	private volatile boolean running;

	private StringBuilder urlBuilder;

	/**
	 * Static, so the config and the uuid values derived from it are shared by every instance and
	 * replaced by each startSending call.
	 */
	private static TileRequest config;
	
	private static String uuid;
	
	private static byte[] configBytes;
	
	private static String clid;
	
	private static String oauthToken = "";
	
	private CellWifiScanner scanner;
	
	/**
	 * True once a scan is recorded since the last scan upload; only then can one be sent.
	 */
	private boolean hasPendingScan;
	
	/** координата устройства, полученная при предыдущем срабатывании */
	private GeoPoint lastLocation;

	private int index;
	/**
	 * Default is 10 min, replaced by the config timeout each time a job is checked in onJobResult().
	 */
	private long retryDelay = 10L * 60L * MILLI_IN_SEC;
	
	public ScanUploader(MapController mapController) {
		this.mapController = mapController;
		context = mapController.getContext();
		scanner = new CellWifiScanner(context);
		this.speeds = new float[100];
		this.times = new long[100];
		this.index = -1;
		this.urlBuilder = new StringBuilder(300);
		long curTime = System.currentTimeMillis();
		// All timers start at construction time, so the first scan, point and sends each wait a
		// full interval.
		this.lastWifiSend = this.lastNormalScan = this.lastJamsSend = curTime;
		this.lastPointTime = curTime;
		this.hasPendingScan = false;
	}
	
	public void startSending(TileRequest info) {
		// A thread is started only if none is alive; later calls just swap in the new config.
		if(senderThread == null || !senderThread.isAlive()) {
		    senderThread = new Thread(this);
		    senderThread.setName("ymm-jams-sender");
		    running = true;
		    senderThread.start();
		}
	    config = info;
		// The uuid bytes are sent as the uuid part and also passed with the packet to Downloader.xorChecksum
		// for the packet id.
		configBytes = config.getUuid().toString().getBytes();
		uuid = config.getUuid();
		clid = config.getClid();
	}
	
	public Thread stopSending() {
		// The loop checks the flag after each sleep, so the thread can finish one more pass; the
		// returned thread lets the caller join it.
		running = false;
		scanner.stopListening();
		return senderThread;
	}
	
	/**
	 * Очищает внутренний буфер
	 */
	private void resetBuffer() {
		// Keeps the capacity and reopens the root element, which getJob(2) closes.
		buffer.setLength(0);
		buffer.append("<?xml version=\"1.0\" encoding=\"utf8\" ?><traffic_collect>");
	}

	/**
	 * Передаёт сканеру текущее местоположение, периодически делает сканирование и при
	 * необходимости ставит задачу на отправку собранных данных.
	 */
	private synchronized void sampleAndSend() {
		// Scanning needs the collect flag and a non-empty URL; otherwise nothing happens, not even
		// the GPS hand-off.
		if(config != null && config.isWifiCollectEnabled() &&
				config.getWifiCollectUrl() != null && config.getWifiCollectUrl().length() > 0) {
			long currentTime = System.currentTimeMillis();
            MyLocationOverlay userLocation = mapController.getOverlayManager().getMyLocation();
			if( (userLocation != null) 
                    && userLocation.isEnabled()) 
                {
                    MyLocationItem loc = userLocation.getMyLocationItem();
                    // Only GPS-typed locations are passed on, and a bearing of -1 is sent as an
                    // empty course.
                    if(loc.getType() == MyLocationItem.GPS) {
                        int direction = (int) loc.getBearing();
                        GeoPoint geo = loc.getGeoPoint();
                        scanner.setGpsFix( MapUtils.formatCoordinate(geo.getLat()),
                                MapUtils.formatCoordinate(geo.getLon()),
                                String.valueOf( loc.getSpeed() ),
                                direction != -1 ? String.valueOf(direction) : "",
                                currentTime);
                    }
                }
			// Intervals are in seconds, e.g. 30 gives a scan once more than 30000 ms have passed
			// since the last normal scan.
			if(currentTime - lastNormalScan > config.getScanInterval()*MILLI_IN_SEC) {
				scanner.recordScan("normal",currentTime);
				lastNormalScan = currentTime;
				hasPendingScan = true;
			}
			
			// Upload also needs at least one scan recorded since the last send; getJob(1) clears that
			// flag.
			if(currentTime - lastWifiSend > config.getWifiSendInterval()*MILLI_IN_SEC && hasPendingScan) {
				mapController.getDownloader().downloadProccess(this,1);
				scanner.clear();
				lastWifiSend = currentTime;
			}

		}
	}
	
	public void run() {
		while(running) {
			try {
				Thread.sleep(SEND_DELAY);
		        MyLocationOverlay userLocation = mapController.getOverlayManager().getMyLocation();
				if( (userLocation != null) 
	                    && userLocation.isEnabled())
				{
					MyLocationItem loc = userLocation.getMyLocationItem();
					// A fix equal to the previous one is skipped, so repeated polls of an
					// unchanged location add nothing to the ring or the buffer.
					if(loc.getType() == MyLocationItem.GPS && !loc.getGeoPoint().equals(lastLocation)) {
						lastLocation = loc.getGeoPoint();
						if(++index >= speeds.length) {
							index = 0;
						}
					    speeds[index] = loc.getSpeed();
					    times[index] = loc.getTime();
					    boolean jamsEnabled = (config != null && config.isJamsCollectEnabled() &&
							config.getJamsCollectUrl() != null &&
							config.getJamsCollectUrl().length() > 0);
					    if(jamsEnabled) {
					    	long currentTime = System.currentTimeMillis();
					    	// Point interval is in seconds; e.g. 5 adds at most one point per 5000
					    	// ms, checked at each new fix.
					    	if((currentTime - lastPointTime) >= config.getPointInterval() * MILLI_IN_SEC) {
					    			GeoPoint gp = loc.getGeoPoint();
									if(buffer.length() <= 0) {
										this.resetBuffer();
									}
							    	// средняя скорость за последние 20 секунд
							    	int length = speeds.length;
							    	int tindex = index;
							   		float averageSpeed = 0;
							    	int count = 0;
							    	long timeOrig = times[tindex];
							    		// Walks backwards from the newest fix, wrapping at the
							    		// array start, and sums speeds while their time is within
							    		// 20000 ms of the newest, stopping at the first older one.
							    		// The newest fix always counts, so count is at least 1.
							    		// Example: fixes two seconds apart give 11 samples.
							    		for(int i = 0; i < length; i++) {
							    			if(timeOrig - times[tindex] <= 20000) {
							    				averageSpeed += speeds[tindex];
							    				count++;
							    				if(--tindex < 0) {
							    					tindex = length -1;
							    				}
							    			}
							    			else {
							    				break;
							    			}
							    		}
							    		
							    		averageSpeed /= count != 0 ? count : 1;
										// The average is truncated to a whole number.
										averageSpeed = (int) averageSpeed;
									int direction = (int) loc.getBearing();
								
									buffer.append("<point lat=\"").
										append(MapUtils.formatCoordinate(gp.getLat())).
											append("\" lon=\"").append(MapUtils.formatCoordinate(gp.getLon()));
									buffer.append("\" avg_speed=\"").
										append((int) averageSpeed);
									// A bearing of -1 leaves out the direction attribute.
									if(direction != -1) {
										buffer.append("\" direction=\"").append(direction);
									}
									SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy:HHmmss");
									sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
									String strTime = sdf.format(loc.getTime());
									buffer.append("\" time=\"").
										append(strTime).append("\" />");
								
									lastPointTime = currentTime;
							}
							// The send check runs only inside this new-fix branch, so track
							// uploads wait for a fresh GPS fix.
							if(currentTime - lastJamsSend >= config.getJamsSendInterval()*MILLI_IN_SEC) {
								try{
									this.mapController.getDownloader().downloadProccess(this,2);
								}finally{
									resetBuffer();
									lastJamsSend = currentTime;
								}
							}
					    }
					}
				}
				// Runs on each pass that reaches it, whether or not a new fix arrived; an
				// exception earlier in the pass skips it, and the catch below keeps the loop
				// alive.
				sampleAndSend();
			}catch(Exception ix){
			}
		}
		running = false;
	}

	public DownloadJob getJob(int type) {
		switch(type){
		case 2:{
			try{
				// Closes the root element opened by resetBuffer; the body bytes use the platform
				// default charset.
				buffer.append("</traffic_collect>");
				byte[] toSend,packet = buffer.toString().getBytes();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				GZIPOutputStream zos = new GZIPOutputStream(baos);
				zos.write(packet,0,packet.length);
				// close() writes the gzip trailer, without which baos would hold an incomplete
				// stream, and frees the deflater.
				zos.close();
				try{
					baos.close();
				}catch(Exception ex){}
				toSend = baos.toByteArray();

		        urlBuilder.setLength(0);
                urlBuilder.append(config.getJamsCollectUrl());
                urlBuilder.append("/ymm_collect/2.x/?");
                urlBuilder.append("uuid=").append(uuid);
                urlBuilder.append("&packetid=");

                // Downloader.xorChecksum gets a copy, so toSend keeps the compressed bytes as sent.
                byte[] sig = new byte[toSend.length];
                System.arraycopy(toSend,0,sig,0,sig.length);
                // The packet id is the checksum as a decimal string, sent both in the URL and as
                // the packetid part.
                long xor = Downloader.xorChecksum(sig,configBytes);
                String packetID = Long.toString(xor);
                urlBuilder.append(packetID);
                urlBuilder.append("&compressed=1");

                // Parts in PARAM_NAMES order: compressed data, uuid bytes, packet id, "1" and the
                // OAuth token.
                byte[] post = Downloader.buildMultipartBody(PARAM_NAMES,PARAM_TYPES,
                                new byte[][]{toSend,configBytes,packetID.getBytes(),ScanUploader.ONE,
                                oauthToken.getBytes()});
                // The boxed creation time comes back as job.tag in onJobResult(), where it bounds the retry
                // window.
                DownloadJob job = new DownloadJob(2,urlBuilder.toString(),
                        1,post,this,Long.valueOf(System.currentTimeMillis()),5000L);
                job.setCancelled(true);
                return job;
			}catch(Exception ox){
				// Any failure while building yields no job.
				return null;
			}
		}
		case 1:{
			try{
				StringBuilder sb = new StringBuilder(32 * 1024);
				// The declared encoding matches the windows-1251 conversion of the body below.
				sb.append("<?xml version=\"1.0\" encoding=\"windows-1251\" ?>");
				sb.append("<wifipool ");
				sb.append("uuid=\"").append(uuid).append("\" ");
				sb.append("app_version=\"").append(MapServerConfig.getVersion()).append("\" ");
				sb.append("app_platform=\"").append("android").append("\" ");
				// A clid of "-1" is left out of both the XML and the URL.
				if(!"-1".equals(clid)) {
				    sb.append("clid=\"").append(clid).append("\" ");
				}
				sb.append("manufacturer=\"").append(MapUtils.urlEncode(MapUtils.getManufacturer())).append("\" ");
				sb.append("model=\"").append(MapUtils.urlEncode(Build.MODEL)).append("\" ");
				sb.append(">");
				// Reads the scanner's live chunk list; each chunk adds one element through toXml.
				List chunks = scanner.getChunks();
				int i,n = chunks.size();
				for(i = 0; i < n; i++){
					ScanChunk chunk = (ScanChunk) chunks.get(i);
					sb.append(chunk.toXml());
				}
				sb.append("</wifipool>");
				byte[] packet = sb.toString().getBytes("windows-1251");
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				GZIPOutputStream zos = new GZIPOutputStream(baos);
				zos.write(packet,0,packet.length);
				zos.close();
				try{
					baos.close();
				}
				catch(IOException iox){}
				
				urlBuilder.setLength(0);
                urlBuilder.append(config.getWifiCollectUrl());
                urlBuilder.append("/wifipool?");
                urlBuilder.append("uuid=").append(uuid);
                urlBuilder.append("&app_version=").append(MapServerConfig.getVersion());
                urlBuilder.append("&app_platform=android");
                if(!"-1".equals(clid)){
                    urlBuilder.append("&clid=").append(clid);
                }
                urlBuilder.append("&ver=").append("1");
                urlBuilder.append("&manufacturer=").append(MapUtils.urlEncode(MapUtils.getManufacturer()));
                urlBuilder.append("&model=").append(MapUtils.urlEncode(Build.MODEL)); 
                SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy:HHmmss");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Send time uses the same UTC format as chunk times.
                String stime = sdf.format(System.currentTimeMillis());
                urlBuilder.append("&sendtime=").append(stime);
                urlBuilder.append("&gzip=").append("1");
                byte[] toSend = baos.toByteArray();
                Downloader.xorChecksum(toSend,signingKey);

                byte[] post = Downloader.buildMultipartBody(GZIP_PARAM_NAMES,GZIP_PARAM_TYPES,
                                new byte[][]{toSend,configBytes,ScanUploader.ONE});
				// Marks the scans as sent, so sampleAndSend waits for a new scan before the next
				// upload.
				lastWifiSend = System.currentTimeMillis();
				hasPendingScan = false;
                DownloadJob job = new DownloadJob(1,urlBuilder.toString(),
                        1,post,this,Long.valueOf(System.currentTimeMillis()),5000L);
                job.setCancelled(true);
                return job;
			}catch(IOException iox){
				return null;
			}
		}
		}
		return null;
	}

	/**
	 * Returns false only for a non-200 status while the job is no older than retryDelay, e.g.
	 * timeout 600 gives 600000 ms; otherwise true. job.attempts is zeroed first.
	 */
	public boolean onJobResult(DownloadJob job, boolean finishPending) {
		job.attempts = 0;
		long now = System.currentTimeMillis();
		// The tag must be the Long creation time set in getJob.
		long then = ((Long) job.tag).longValue();
		switch(job.type){
		case 1:{ // сканы Wi-Fi и базовых станций
    		if(config != null) {
                // Timeouts are in seconds; retryDelay is a shared field overwritten by each check,
                // and it keeps its last value when config is null.
                retryDelay = config.getWifiRetryTimeout() * MILLI_IN_SEC;
            }
            if(job.state != 200 && (now - then <= retryDelay)){
                return false;
            }
			return true;
		}
		case 2:{ // точки трека для пробок
			if(config != null) {
                retryDelay = config.getJamsRetryTimeout() * MILLI_IN_SEC;
            }
            if(job.state != 200 && (now - then <= retryDelay)){
                return false;
            }
			return true;
		}
		// Other job types are never retried.
		default:return true;
		}
	}
}
