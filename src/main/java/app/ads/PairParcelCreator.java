/*
 * Parcelable.Creator that rebuilds a ParcelableBinderPair from tagged fields. It loops until the
 * parcel's data position reaches the end value read first, assigns each field by its id, then
 * passes the results to the constructor. Ids 1, 2 and 3 match the ids
 * ParcelableBinderPair.writeToParcel writes.
 */
package app.ads;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public final class PairParcelCreator implements Parcelable.Creator {
    @NonNull
    @Override
    public final Object createFromParcel(@NonNull Parcel source) {
        int end = k5.b_2.y(source);
        // A field absent from the parcel keeps these defaults: false and null.
        boolean enabled = false;
        android.os.IBinder binderInterface = null;
        android.os.IBinder binder = null;

        while(source.dataPosition() < end) {
            int header = k5.b_2.r(source);
            switch(k5.b_2.l(header)) {
                case 1:
                    enabled = k5.b_2.m(source, header);
                    break;
                case 2:
                    binderInterface = k5.b_2.s(source, header);
                    break;
                case 3:
                    binder = k5.b_2.s(source, header);
                    break;
                default:
                    // Ids other than 1 to 3 go to k5.b_2.x with their header.
                    k5.b_2.x(source, header);
            }
        }

        k5.b_2.k(source, end);
        return new ParcelableBinderPair(enabled, binderInterface, binder);
    }

    @NonNull
    @Override
    public final Object[] newArray(int size) {
        // The returned array holds size null entries.
        return new ParcelableBinderPair[size];
    }
}
