/*
 * Rebuilds LongPoint from a Parcel; Java evaluates the two readLong arguments left to right, so x
 * is read first, matching writeToParcel.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

final class LongPointCreator implements Parcelable.Creator<LongPoint> {
    @Override
    public LongPoint[] newArray(int size) {
        return new LongPoint[size];
    }

    @Override
    public LongPoint createFromParcel(Parcel parcel) {
        return new LongPoint(parcel.readLong(), parcel.readLong());
    }
}
