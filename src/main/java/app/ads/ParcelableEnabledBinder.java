/*
 * Parcelable that pairs an enabled flag with an optional raw binder. getInterface hands the binder
 * to l30.T5 only when called, and returns null when the binder is absent. writeToParcel writes the
 * flag as id 1 and the binder as id 2, between the k5.c_2.a and k5.c_2.b calls.
 */
package app.ads;

import com.google.android.gms.internal.ads.l30;
import com.google.android.gms.internal.ads.m30;

public final class ParcelableEnabledBinder extends k5.a_2 {
    @androidx.annotation.NonNull public static final android.os.Parcelable.Creator<app.ads.ParcelableEnabledBinder> CREATOR = new app.ads.ParcelableEnabledBinderCreator();
    public final boolean enabled;
    public final android.os.IBinder binder;

    public ParcelableEnabledBinder(boolean enabled, @androidx.annotation.Nullable android.os.IBinder binder) {
        this.enabled = enabled;
        this.binder = binder;
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    @androidx.annotation.Nullable
    public final m30 getInterface() {
        return this.binder == null ? null : l30.T5(this.binder);
    }

    @Override
    public final void writeToParcel(android.os.Parcel dest, int flags) {
        int headerStart = k5.c_2.a(dest);
        k5.c_2.c(dest, 1, this.getEnabled());
        k5.c_2.j(dest, 2, this.binder, false);
        k5.c_2.b(dest, headerStart);
    }
}
