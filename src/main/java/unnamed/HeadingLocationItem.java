/*
 * Hidden location item of type GPS at priority 126, which LocationItemRender draws rotated by its
 * bearing around the screen point, plus status text. It also carries two flags and a declination
 * float through plain getters and setters.
 */
package unnamed;

import android.graphics.Bitmap;

import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class HeadingLocationItem extends MyLocationItem{

	/**
	 * This class only stores gpsBearing, declinationKnown and declination; nothing here reads them.
	 */
	private boolean gpsBearing = false;

	private boolean declinationKnown = false;

	private float declination = 0;

	/**
	 * Created hidden; nothing in this class makes it visible.
	 */
	public HeadingLocationItem(GeoPoint geoPoint, Bitmap bitmap) {
		super(geoPoint, bitmap);
		setType(GPS);
		setVisible(false);
		setPriority((byte) 126);
	}

	public boolean isGpsBearing() {
		return gpsBearing;
	}

	public void setGpsBearing(boolean gpsBearing) {
		this.gpsBearing = gpsBearing;
	}

	public boolean isDeclinationKnown() {
		return declinationKnown;
	}

	public void setDeclinationKnown(boolean declinationKnown) {
		this.declinationKnown = declinationKnown;
	}

	public float getDeclination() {
		return declination;
	}

	public void setDeclination(float declination) {
		this.declination = declination;
	}

}
