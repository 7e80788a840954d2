/*
 * Location item holding a radius; type 3 makes LocationItemRender draw it as a filled, outlined
 * circle instead of a bitmap.
 */
package unnamed;

import android.graphics.Bitmap;

import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class AccuracyCircleItem extends MyLocationItem{

	private float radius = 0;

	public AccuracyCircleItem(){
		this(new GeoPoint(0.0, 0.0), null);
	}

	public AccuracyCircleItem(GeoPoint geoPoint, Bitmap bitmap) {
		super(geoPoint, bitmap);
		setType(3);
		setVisible(false);
		// (byte) 128 wraps to -128.
		setPriority((byte) 128);
	}

	public float getRadius() {
		return radius;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

}
