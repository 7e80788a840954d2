package unnamed;

import android.graphics.Bitmap;

import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class HeadingLocationItem extends MyLocationItem{

	/**
	 * This class only stores fixed, dimmed and heading; nothing here reads them.
	 */
	private boolean fixed = false;

	private boolean dimmed = false;

	private float heading = 0;

	public HeadingLocationItem(GeoPoint geoPoint, Bitmap bitmap) {
		super(geoPoint, bitmap);
		setType(1);
		// Starts hidden with priority 126.
		setVisible(false);
		setPriority((byte) 126);
	}

	public boolean getFixed() {
		return fixed;
	}

	public void setFixed(boolean fixed) {
		this.fixed = fixed;
	}

	public boolean getDimmed() {
		return dimmed;
	}

	public void setDimmed(boolean dimmed) {
		this.dimmed = dimmed;
	}

	public float getHeading() {
		return heading;
	}

	public void setHeading(float heading) {
		this.heading = heading;
	}

}
