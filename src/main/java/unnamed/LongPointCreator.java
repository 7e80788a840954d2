package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

final class LongPointCreator implements Parcelable.Creator<LongPoint> {
    LongPointCreator() {
    }

    @Override // android.os.Parcelable.Creator
    public LongPoint[] newArray(int size) {
        return new LongPoint[size];
    }

    @Override // android.os.Parcelable.Creator
    public LongPoint createFromParcel(Parcel parcel) {
        // Java evaluates arguments left to right, so the first long read becomes x.
        return new LongPoint(parcel.readLong(), parcel.readLong());
    }
}
