package unnamed;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class NetworkLocationListener implements LocationListener {
	
	private boolean networkFixed = false;

	MyLocationOverlay overlay = null;

	public NetworkLocationListener(MyLocationOverlay o) {
		super();
		overlay = o;
	}

	@Override
	public void onLocationChanged(Location location) {
		// GPS and other providers are ignored. Only network fixes move the overlay.
		if (location == null || !("network".equals(location.getProvider()))) { return; }
		double lat = location.getLatitude();
		double lon = location.getLongitude();
		
		GeoPoint loc = new GeoPoint(lat, lon);
		overlay.headingItem.setGeoPoint (loc);
		overlay.lbsItem.setGeoPoint (loc);
		
		if (location.hasAccuracy()) {
			// accuracy radius in map units
			final LongPoint p = CoordConversion.toXY(CoordConversion.getPointLLaddMetrs(loc, (int)location.getAccuracy()), null);
			final LongPoint o = CoordConversion.toXY(loc, null);
			int distance = (int) Math.abs(p.y - o.y);
			overlay.headingItem.setRadius(distance);
		}

		if (overlay.hasGpsFix == false) {
			if (overlay.centerOnNextFix == true) {
				overlay.centerOnNextFix = false;
				overlay.getMapController().animateTo(overlay.lbsItem.getPoint());
			} else if (overlay.followMe == true) {
				overlay.getMapController().moveTo(overlay.lbsItem.getPoint());
			}
			overlay.setGpsActive(false);
			overlay.getMapController().notifyRepaint();
		}
	}

	public void onProviderDisabled(String arg0) {
	}

	public void onProviderEnabled(String arg0) {
	}

	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
	}

	public boolean getNetworkFixed() {
		return networkFixed;
	}

	public void setNetworkFixed(boolean networkFixed) {
		this.networkFixed = networkFixed;
	}
	
}
