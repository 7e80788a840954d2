/*
 * Holds one location marker's state: a kind code, accuracy radius, speed, bearing, fix time and a
 * status string; the speed and bearing setters are package-private, so only classes in this
 * package change them.
 */
package ru.yandex.yandexmapkit.overlay.location;

import android.graphics.Bitmap;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class MyLocationItem extends OverlayItem {
	public static final int GPS = 1;
	public static final int LBS = 2;
	/**
	 * MyLocationOverlay.prepareDraw reads this: GPS and LBS items are hit-tested by bitmap, and 3
	 * is handled as an accuracy circle.
	 */
	private int type;
	private int radius = 0;
	private float speed = 0;
	private float bearing = 0;
	private long time;
	public String statusText = "";

	public MyLocationItem(GeoPoint point, Bitmap image) {
		super(point, image);
	}

	public int getRradius() {
		return radius;
	}

	public void setRadius(int radius) {
		this.radius = radius;
	}

	public int getType() {
		return type;
	}

	void setSpeed(float speed) {
		this.speed = speed;
	}

	public float getSpeed() {
		return speed;
	}

	void setBearing(float bearing) {
		this.bearing = bearing;
	}

	public float getBearing() {
		return bearing;
	}

	protected void setType(int type) {
		this.type = type;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
