/*
 * Holds two long coordinates and writes them to a Parcel as x then y; CREATOR reads them back in
 * that same order.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public class LongPoint implements Parcelable {
    public static final Parcelable.Creator CREATOR = new LongPointCreator();
    public long x;
    public long y;

    public LongPoint(long x, long y) {
        this.x = x;
        this.y = y;
    }

    public LongPoint() {
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(this.x);
        parcel.writeLong(this.y);
    }
}
