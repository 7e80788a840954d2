/*
 * Rebuilds a GeoPoint from a Parcel for Android's Parcelable mechanism, reading two doubles in the
 * order the constructor takes them.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public final class GeoPointCreator implements Parcelable.Creator {


	@Override
	public Object[] newArray(int size) {
		return new GeoPoint[size];
	}

	@Override
	public Object createFromParcel(Parcel source) {
		return new GeoPoint(source.readDouble(), source.readDouble());
	}
}
