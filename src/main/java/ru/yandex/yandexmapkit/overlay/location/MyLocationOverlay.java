/*
 * Shows the user's position as a GPS marker, or as an LBS marker with an accuracy circle, and
 * turns the GPS marker by compass or movement heading. GPS fixes arrive in onLocationChanged and
 * compass readings in onSensorChanged, and both feed updateBearing. Cell positions are fetched
 * through getJob, and onJobResult applies them only while there is no GPS fix. setGpsActive
 * decides which markers are visible and which one getMyLocationItem returns. Handler messages are
 * queued or cancelled as fixes and provider states change. resumeUpdates and pauseUpdates start
 * and stop all listeners and should be called in pairs.
 */
package ru.yandex.yandexmapkit.overlay.location;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;

import java.net.HttpURLConnection;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.map.GeoCode;
import ru.yandex.yandexmapkit.map.GeoCodeListener;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.net.DownloadHandler;
import ru.yandex.yandexmapkit.net.DownloadJob;
import ru.yandex.yandexmapkit.net.Downloader;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.OnBallonListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

import unnamed.AccuracyCircleItem;
import unnamed.BitmapLocationItem;
import unnamed.CellInfo;
import unnamed.CellInfoProvider;
import unnamed.HeadingLocationItem;
import unnamed.LocationItemRender;
import unnamed.LocationMessageHandler;
import unnamed.LongPoint;
import unnamed.MapActionEvent;
import unnamed.MapTileLayer;
import unnamed.MapUtils;
import unnamed.NetworkLocationListener;

/**
 * Layer to sign current user location GPS or LBS, and current heading from
 * device compass.
 */
@SuppressWarnings("unchecked")
public class MyLocationOverlay extends Overlay implements
	SensorEventListener, LocationListener, GeoCodeListener, OnMapListener, DownloadHandler,
		OnBallonListener {
	/**
	 * When true, the next GPS or cell fix animates the map to it once; this flag is cleared by
	 * that fix or by any map action.
	 */
	public boolean centerOnNextFix = true;
	/**
	 * Set by a GPS-grade fix and cleared when the provider is disabled or unavailable; while it is
	 * true, cell results do not move the LBS marker.
	 */
	public boolean hasGpsFix;
	/**
	 * Set by findMe and cleared by any map action; in this class only a cell result arriving after
	 * the first centering moves the map because of it.
	 */
	public boolean followMe = false;
	HeadingLocationItem gpsItem;
	public BitmapLocationItem lbsItem;

	/**
	 * Time in ms of the last applied bearing, shared by compass and GPS updates for throttling.
	 */
	private long lastBearingUpdate = 0;
	public AccuracyCircleItem headingItem;
	/**
	 * Null until setGpsActive first runs, so getMyLocationItem returns null before any fix.
	 */
	MyLocationItem currentItem;
	private Handler handler;
	private LocationItemRender renderer;
	private SensorManager sensorManager;
	private LocationManager locationManager;
	private NetworkLocationListener networkLocationListener;
	private WindowManager windowManager;
	private CellInfoProvider cellInfoProvider;
	/**
	 * Written by onJobResult and read by hideBalloonIfShowing; volatile makes the latest write
	 * visible across threads.
	 */
	private volatile CellInfo lastCell;
	private boolean enabled = true;
	private OnBallonListener balloonListener;
	/**
	 * True between map action start and end events; while true, GPS fixes do not shift the map
	 * center.
	 */
	private boolean inMapAction = false;
	private Context context;
	/**
	 * Time in ms of the last statistics upload, used to allow at most one every 300000 ms (5
	 * minutes).
	 */
	private long lastUploadTime;

	public MyLocationOverlay(MapController mapController) {
		super(mapController);

		context = mapController.getContext();
		Resources res = context.getResources();

		// One balloon is shared by the GPS and LBS markers, so text set on it shows for whichever
		// marker is current.
		BalloonItem balloon = new BalloonItem(new GeoPoint(0.0, 0.0), null);
		balloon.setOffsetY(10);
		balloon.setText("Это я");

		// GPS location icon.
		int resId = res.getIdentifier("user_location_gps", "drawable",
			context.getPackageName());

		// The drawable is resolved by name in the app's package, so the app must supply it.
		Bitmap bitmap = BitmapFactory.decodeResource(res, resId);
		gpsItem = new HeadingLocationItem(new GeoPoint(0.0, 0.0), bitmap);
		gpsItem.setBalloonItem(balloon);

		// LBS location icon.
		resId = res.getIdentifier("user_location_lbs", "drawable",
			context.getPackageName());

		bitmap = BitmapFactory.decodeResource(res, resId);
		lbsItem = new BitmapLocationItem(new GeoPoint(0.0, 0.0), bitmap);
		lbsItem.setBalloonItem(balloon);

		// Accuracy area.
		headingItem = new AccuracyCircleItem();

		addOverlayItem(gpsItem);
		addOverlayItem(lbsItem);
		addOverlayItem(headingItem);

		// Attached here; pauseUpdates detaches it and resumeUpdates attaches it again.
		cellInfoProvider = new CellInfoProvider(true);
		cellInfoProvider.attach(context);

		handler = new LocationMessageHandler(this);
		renderer = new LocationItemRender();
		setIRender(renderer);
		// Registering as a map listener is what delivers onMapActionEvent calls.
		getMapController().addMapListener(this);

		networkLocationListener = new NetworkLocationListener(this);
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	/** {@inheritDoc} */
	@Override
	public List prepareDraw() {
		// The list is rebuilt on every call; a hidden overlay returns it empty.
		prepareDrawList.clear();
		if (!isVisible()) {
			return prepareDrawList;
		}
		for (OverlayItem item : (List<OverlayItem>) overlayItems) {
			// Every item here, the accuracy circle included, must be a MyLocationItem, or this
			// cast throws.
			MyLocationItem myItem = (MyLocationItem) item;

			// Any error for one item, such as a missing bitmap, is swallowed, and only that item
			// is skipped.
			try {
				if (!myItem.isVisible()) {
					continue;
				}
				ScreenPoint point = mapController.getScreenPoint(myItem.getPoint());
				myItem.setScreenPoint(point);

				boolean inView = false;
				int offsetX;
				int offsetY;
				switch (myItem.getType()) {
				case MyLocationItem.GPS:
				case MyLocationItem.LBS:
					offsetX = item.getOffsetCenterX() + item.getOffsetX();
					offsetY = item.getOffsetCenterY() + item.getOffsetY();
					// intersects with view?
					inView = MapUtils.rectsIntersect((int) (point.getX() + offsetX),
						(int) (point.getY() + offsetY), item.getBitmap().getWidth(),
						item.getBitmap().getHeight(), 0, 0, mapController.getHost().getWidth(),
						mapController.getHost().getHeight());
					break;
				case 3:
					// accuracy circle: radius is scaled to the current zoom
					int radius = myItem.getRradius();

					MapTileLayer layerState = getMapController().getLayerState();
					if (layerState.isZoomingNow()) {
						// While the map zooms, the radius is divided by 2^(23 − getCurrentZoom()).
						// For example, 1000 with a value of 20 gives 1000/8 = 125. Otherwise a
						// right shift by 3 gives the same 125.
						radius = (int) (radius / (float) Math.pow(2.0, 23.0F - layerState.getCurrentZoom()));
					} else {
						radius >>= layerState.getZoomShift();
					}
					AccuracyCircleItem circleItem = (AccuracyCircleItem) item;
					circleItem.setRadius((float) radius);
					// The circle is always drawn, whatever its position.
					inView = true;
					break;
				}
				if (inView) {
					prepareDrawList.add(myItem);
				}
			} catch (Throwable e) {
				// NOOP
			}
		}
		return getPrepareDrawList();
	}

	/**
	 * Type 2 builds a statistics request and type 1 a cell location request from the current cell;
	 * the CellInfo goes in as the job tag so onJobResult can parse into it. Returns null with no
	 * cell info or for other types.
	 */
	public DownloadJob getJob(int type) {
		if (type == 2) {
			String url = Downloader.getServer(15) + "/stats/";
			StringBuilder sb = new StringBuilder(url);
			sb.append("?action=gps&uuid=").append(Downloader.getUUID())
					.append("&internalgps=1");
			return new DownloadJob(2, sb.toString(), 0, null, this, null,
				2500L);
		}
		if (type == 1) {
			CellInfo info = cellInfoProvider.getCellInfo();
			if (null != info) {
				String url = Downloader.getServer(14) + "/cellid_location/";
				StringBuilder sb = new StringBuilder(url);
				sb.append("?lac=").append(info.lac);
				sb.append("&cellid=").append(info.cellId);
				sb.append("&operatorid=").append(info.operatorId);
				sb.append("&countrycode=").append(info.countryCode);
				// Signal strength and Wi-Fi networks are appended only when present.
				if (info.hasSignalStrength) {
					sb.append("&signalstrength=").append(info.signalStrength);
				}
				if (null != info.wifiNetworks) {
					sb.append("&wifinetworks=").append(info.wifiNetworks);
				}
				sb.append("&uuid=").append(Downloader.getUUID());
				DownloadJob job = new DownloadJob(1, sb.toString(), 0, null,
					this, info, 500L);
				job.setPriority(1);
				return job;
			}
		}
		return null;
	}

	/**
	 * Returns false only for a failed cell job (not parsed, status false and no HTTP 200 with a
	 * body) or a failed statistics job; otherwise true.
	 */
	public boolean onJobResult(DownloadJob job, boolean status) {
		if (null != job) {
			switch (job.type) {
			case 1:
				boolean parsed = false;
				boolean success = job.state == HttpURLConnection.HTTP_OK
					&& null != job.response;
				if (success) {
					try {
						CellInfo info = (CellInfo) job.tag;
						parsed = info.parse(job.response);
						// A parsed result changes nothing while a GPS fix exists, and lastCell is
						// updated only on this path.
						if (parsed && !hasGpsFix) {
							lastCell = info;
							if (networkLocationListener.isRegistered()) {
								handler.sendEmptyMessage(4);
							}
							// Map animation uses the cell's x and y, while the markers use its
							// latitude and longitude.
							LongPoint point = new LongPoint(info.x, info.y);
							headingItem.setGeoPoint(new GeoPoint(
								info.latitude, info.longitude));
							headingItem.setRadius(info.radius);
							lbsItem.setGeoPoint(new GeoPoint(
								info.latitude, info.longitude));
							if (centerOnNextFix) {
								centerOnNextFix = false;
								mapController.animateTo(point);
							} else if (followMe) {
								mapController.moveTo(lbsItem.getPoint());
							}
							// работаем по LBS
							setGpsActive(false);
							mapController.notifyRepaint();
						}
					} catch (Exception e) {
					}
				}
				// When parsing fails and the network listener is not registered, message 3 is
				// queued.
				if (!parsed) {
					if (!networkLocationListener.isRegistered()) {
						handler.sendEmptyMessage(3);
					}
					if (status || success) {
						break;
					}
					return false;
				}
				break;
			case 2:
				return status || job.state == HttpURLConnection.HTTP_OK;
			}
		}
		return true;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// For this sensor type, values[0] is the azimuth in degrees.
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			// Once the item takes its bearing from GPS, compass readings are ignored.
			if (!gpsItem.isGpsBearing()) {
				float offset;
				switch (windowManager.getDefaultDisplay().getOrientation()) {
				case Surface.ROTATION_90:
					offset = 90;
					break;
				case Surface.ROTATION_180:
					offset = 180;
					break;
				case Surface.ROTATION_270:
					offset = 270;
					break;
				case Surface.ROTATION_0: // default
				default:
					offset = 0;
				}
				// Adds the stored declination and the display rotation. 350 + 5 + 90 =
				// 445, and 445 % 360 = 85.
				if (updateBearing((event.values[0] + gpsItem.getDeclination() + offset) % 360.0F,
					gpsItem)) {
					mapController.notifyRepaint();
				}
			}
		}
	}

	// Location update
	@Override
	public void onLocationChanged(Location location) {
		if (null != location) {
			// Accepted if it comes from the GPS provider or reports accuracy below 100 m; other
			// readings are ignored entirely.
			if (LocationManager.GPS_PROVIDER.equals(location.getProvider())
				|| (location.hasAccuracy() && (location.getAccuracy() < 100f))) {
				// On the first accepted fix, message 1 is cancelled, message 4 is sent and the GPS
				// marker replaces the LBS markers.
				if (!hasGpsFix) {
					handler.removeMessages(1);
					handler.sendEmptyMessage(4);
					setGpsActive(true);
				}

				// The old point is kept only if the marker was drawn last frame; the center shift
				// below needs it.
				LongPoint oldPoint = null;
				if (prepareDrawList.contains(gpsItem)) {
					oldPoint = gpsItem.getPoint();
				}
				hasGpsFix = true; // first fix
				double latitude = location.getLatitude();
				double longitude = location.getLongitude();
				gpsItem.setGeoPoint(new GeoPoint(latitude, longitude));

				if (centerOnNextFix) {
					centerOnNextFix = false;
					mapController.animateTo(gpsItem.getPoint()); // center on first GPS fix
				}

				// Declination is computed while isDeclinationKnown() is false. Setting it true stops
				// recomputation. A failure leaves it false so the next fix retries.
				if (!gpsItem.isDeclinationKnown())
					try {
						// GeomagneticField takes altitude in meters and the time in ms.
						GeomagneticField field = new GeomagneticField(
								(float) latitude, (float) longitude,
								(float) location.getAltitude(),
								System.currentTimeMillis());
						gpsItem.setDeclination(field.getDeclination());
						gpsItem.setDeclinationKnown(true);
					} catch (Exception e) {
						// что-то с компасом, ему можно не верить
					}

				// set speed, km per hour
				((MyLocationItem) gpsItem).setSpeed(location.hasSpeed() ? location.getSpeed() * 3.6f
					: 0);

				// At 8 km/h or more with a bearing, movement direction replaces the compass.
				// Nothing here sets the gpsBearing flag back.
				if (location.hasBearing() && gpsItem.getSpeed() >= 8) {
					// with some speed GPS can report direction of movement, then
					// compass is ignored
					gpsItem.setGpsBearing(true);
					if (updateBearing(location.getBearing(), gpsItem)) {
						mapController.notifyRepaint();
					}
				}

				gpsItem.setTime(location.getTime());

				if (prepareDrawList.contains(gpsItem)) {
					// The center moves by the marker's own shift, so the marker keeps its screen
					// spot: a move of +100, −50 in 23-level units moves the center by the same
					// amount.
					if (oldPoint != null && !inMapAction) { // update center in idle mode
						LongPoint newPoint = gpsItem.getPoint();
						LongPoint center = mapController.get23Point(new ScreenPoint(mapController
							.getHost().getWidth() / 2, mapController.getHost()
							.getHeight() / 2));
						center.x += newPoint.x - oldPoint.x;
						center.y += newPoint.y - oldPoint.y;
						mapController.moveTo(center);
					}
				}

				// In download mode 2, at most one statistics job of type 2 is queued per 5
				// minutes.
				if (Downloader.getMode() == 2
					&& (System.currentTimeMillis() - lastUploadTime) > 300000L) {
					lastUploadTime = System.currentTimeMillis();
					mapController.getDownloader().downloadProccess(this, 2);
				}
				if (null != handler) {
					// Each accepted fix cancels message 2, and a poor fix (no accuracy or over 35
					// m) schedules it again, so it fires only 20 s after a last fix that was poor.
					handler.removeMessages(2);
					gpsItem.statusText = " " + (location.hasAccuracy()) + " "
						+ location.getAccuracy();
					if (!location.hasAccuracy() || (location.getAccuracy() > 35.0f)) { // если точность > 35
																				// метров, запускаем таймер
																				// через 20 сек
						gpsItem.statusText += " MSG_UPDATE_GPS_STATE";
						handler.sendEmptyMessageDelayed(2, 20000L);
					}
				}
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Clears the fix flag and queues message 1.
		hasGpsFix = false;
		if (null != handler) {
			handler.sendEmptyMessage(1);
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		// NOOP
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Losing provider availability clears the fix flag, which only a fix sets. Losing it
		// queues message 1, and regaining it cancels message 1.
		hasGpsFix &= status == LocationProvider.AVAILABLE;
		if (null != handler) {
			gpsItem.statusText = "onStatusChanged";
			if (status != LocationProvider.AVAILABLE) {
				gpsItem.statusText += " add";
				handler.sendEmptyMessage(1);
			} else {
				gpsItem.statusText += " no add ";
				handler.removeMessages(1);

			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onBallonClick(MotionEvent event, BalloonItem item) {
		// Balloon clicks are forwarded only when balloonListener is non-null.
		if (null != balloonListener) {
			balloonListener.onBallonClick(event, item);
		}
	}

	@Override
	public boolean onSingleTapUp(float x, float y) {
		// When the base class handles the tap, a geocode of the current marker is requested, and
		// the result arrives in onFinishGeoCode.
		boolean processed = super.onSingleTapUp(x, y);
		if (processed) {
			mapController.getDownloader().requestGeoCode(this, getMyLocationItem().getGeoPoint());
		}
		return processed;
	}

	/**
	 * Requests the cell location when the current cell differs from the last
	 * located one.
	 */
	public void hideBalloonIfShowing() {
		CellInfo current = cellInfoProvider.getCellInfo();
		CellInfo last = lastCell;
		// A type 1 job is queued only for a first or changed cell; lastCell is set only while
		// there is no GPS fix, so with a fix every call with a cell queues one.
		if (current != null && (last == null || !last.equals(current))) {
			mapController.getDownloader().downloadProccess(this, 1);
		}
	}

	public void resetGpsStatus() {
		// Acts like a TEMPORARILY_UNAVAILABLE status: clears the fix flag and queues message 1.
		onStatusChanged(null, LocationProvider.TEMPORARILY_UNAVAILABLE, Bundle.EMPTY);
	}

	public MyLocationItem getMyLocationItem() {
		return currentItem;
	}

	/**
	 * Exactly one state shows: the GPS marker, or the LBS marker with its circle.
	 */
	public void setGpsActive(boolean active) {
		gpsItem.setVisible(active);
		headingItem.setVisible(!active);
		lbsItem.setVisible(!active);
		currentItem = active ? gpsItem : lbsItem;
	}

	/**
	 * Updates the item bearing, at most once per 500 ms.
	 */
	private boolean updateBearing(float bearing, MyLocationItem item) {
		long timeNow = System.currentTimeMillis();
		long deltaTime = timeNow - lastBearingUpdate;
		// Returns false with no change within 500 ms of the last update.
		if (deltaTime < 500L)
			return false;
		float deltaHeading = bearing - item.getBearing();
		// Wraps the difference into −180 to 180: from 350 to 10 the raw −340 becomes +20.
		if (deltaHeading > 180) {
			deltaHeading -= 360;
		} else if (deltaHeading < -180) {
			deltaHeading += 360;
		}
		float step;
		if (deltaTime > 10000L)
			step = 180;
		else
			step = (60L * deltaTime / 1000L);
		// From 0 toward 170 after 1000 ms, the step of 60 gives bearing 60; a change within the
		// step is applied exactly.
		if (deltaHeading > step) {
			item.setBearing((item.getBearing() + step) % 360);
		} else if (deltaHeading < -step) {
			item.setBearing((item.getBearing() - step + 360) % 360);
		} else
			item.setBearing(bearing);
		lastBearingUpdate = timeNow;
		return true;
	}

	/**
	 * Starts or stops GPS and compass at once; network location is not touched.
	 */
	public void setEnabled(boolean enable) {
		this.enabled = enable;
		if (isEnabled())
			startGpsAndSensors();
		else
			stopGpsAndSensors();
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	/**
	 * Starts listening for LBS updates.
	 */
	public void startNetworkLocation() {
		if (null != locationManager && !networkLocationListener.isRegistered()) {
			// Network updates come every 10 s or 1 m. The registered flag stops a second registration.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000L, 1, networkLocationListener);
			networkLocationListener.setRegistered(true);
		}
	}

	/**
	 * Stops listening for LBS updates.
	 */
	public void stopNetworkLocation() {
		if (null != locationManager && networkLocationListener.isRegistered()) {
			locationManager.removeUpdates(networkLocationListener);
			networkLocationListener.setRegistered(false);
		}
	}

	private void startGpsAndSensors() {
		if (null != locationManager) {
			try {
				// GPS updates come every 500 ms or 1 m; an IllegalArgumentException, as for a
				// missing provider, is swallowed.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 1, this);
			} catch (IllegalArgumentException al) {
			}
		}
		try {

			if (sensorManager != null) {
				// Only the first orientation sensor is used; an empty list makes get(0) throw,
				// which the catch swallows.
				List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
				if (sensors != null) {
					sensorManager.registerListener(this, sensors.get(0),
						SensorManager.SENSOR_DELAY_UI);
				}
			}
		} catch (Exception e) {
		}
	}

	private void stopGpsAndSensors() {
		if (null != sensorManager) {
			sensorManager.unregisterListener(this);
		}
		if (null != locationManager) {
			locationManager.removeUpdates(this);
		}
	}

	public void resumeUpdates() {
		// The cell provider is attached even when disabled, while listeners start only when
		// enabled.
		cellInfoProvider.attach(context);
		if (isEnabled()) {
			startGpsAndSensors();
			startNetworkLocation();
			handler.sendEmptyMessage(1);
		}
	}

	public void pauseUpdates() {
		cellInfoProvider.detach();
		if (isEnabled()) {
			stopGpsAndSensors();
			stopNetworkLocation();
			handler.removeMessages(1);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onMapActionEvent(MapActionEvent event) {
		// Every map action event, ending ones included, stops centering and following.
		centerOnNextFix = false; // disable automatic centering
		followMe = false; // stop automatic moving to my location
		switch (event.getMsg()) {
		// Events 1, 4 and 7 set inMapAction, 3, 6 and 9 clear it, and others leave it unchanged.
		case 1:
		case 4:
		case 7:
			inMapAction = true;
			break;
		case 3:
		case 6:
		case 9:
			inMapAction = false;
			break;
		}
	}

	public void findMe() {
		MyLocationItem myItem = getMyLocationItem();
		// Does nothing before the first fix, when there is no current marker.
		if (null != myItem) {
			followMe = true;
			mapController.animateTo(myItem.getPoint());
		}
	}

	public void applyBalloon(BalloonItem balloonItem) {
		gpsItem.setBalloonItem(balloonItem);
		lbsItem.setBalloonItem(balloonItem);
	}

	@Override
	public boolean onFinishGeoCode(GeoCode result) {
		// The current marker must exist here; its balloon gets the geocoded name and is then set
		// on both markers.
		if(null != result) {
			MyLocationItem item = getMyLocationItem();
			BalloonItem balloonItem = item.getBalloonItem();
			balloonItem.setOffsetY(10);
			balloonItem.setText(result.getDisplayName());
			applyBalloon(balloonItem);
		}
		return true;
	}

}
