/*
 * Rebuilds TileRequest objects from a Parcel by reading, in a fixed order, three strings, an
 * int-coded boolean, three ints, a string, another int-coded boolean and three ints.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

final class MapItemParcelCreator implements Parcelable.Creator {
	public Object[] newArray(int size) {
		return new TileRequest[size];
	}

	public Object createFromParcel(Parcel in) {
		return new TileRequest(in.readString(), in.readString(), in.readString(), in.readInt() == 1, in.readInt(), in.readInt(), in.readInt(), in.readString(), in.readInt() == 1, in.readInt(), in.readInt(), in.readInt());
	}
}
