/*
 * Feeds network-provider locations into a MyLocationOverlay. Each accepted fix moves the overlay's
 * heading and LBS items and, when accuracy is known, sets the heading item's radius in projected
 * units. While the overlay has no GPS fix, the listener also moves the map and repaints. The
 * registered flag only stores what callers set, and the other LocationListener callbacks do
 * nothing.
 */
package unnamed;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class NetworkLocationListener implements LocationListener {
	
	private boolean registered = false;

	MyLocationOverlay overlay = null;

	public NetworkLocationListener(MyLocationOverlay o) {
		super();
		overlay = o;
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location == null || !(LocationManager.NETWORK_PROVIDER.equals(location.getProvider()))) { return; }
		double lat = location.getLatitude();
		double lon = location.getLongitude();
		
		GeoPoint loc = new GeoPoint(lat, lon);
		overlay.headingItem.setGeoPoint (loc);
		overlay.lbsItem.setGeoPoint (loc);
		
		if (location.hasAccuracy()) {
			// accuracy radius in map units
			final LongPoint edge = CoordConversion.toXY(CoordConversion.getPointLLaddMetrs(loc, (int)location.getAccuracy()), null);
			final LongPoint center = CoordConversion.toXY(loc, null);
			// Both points are projected with toXY, and only their vertical difference is used as
			// the radius.
			int distance = (int) Math.abs(edge.y - center.y);
			overlay.headingItem.setRadius(distance);
		}

		// The map moves only while the overlay reports no GPS fix. centerOnNextFix is cleared so
		// that only the first such fix animates the map; later fixes move it only when followMe is
		// set.
		if (!overlay.hasGpsFix) {
			if (overlay.centerOnNextFix) {
				overlay.centerOnNextFix = false;
				overlay.getMapController().animateTo(overlay.lbsItem.getPoint());
			} else if (overlay.followMe) {
				overlay.getMapController().moveTo(overlay.lbsItem.getPoint());
			}
			overlay.setGpsActive(false);
			overlay.getMapController().notifyRepaint();
		}
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public boolean isRegistered() {
		return registered;
	}

	public void setRegistered(boolean registered) {
		this.registered = registered;
	}
	
}
