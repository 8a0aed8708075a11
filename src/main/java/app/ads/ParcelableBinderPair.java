/*
 * Parcelable that carries an enabled flag and two optional binders, and is read back by
 * PairParcelCreator. The constructor passes the first binder through z0_2.T5 at once and stores
 * the result. The second binder is stored raw and only handed to l30.T5 when getBinderWrapper is
 * called. writeToParcel writes the flag as id 1, the first binder as id 2 and the raw binder as id
 * 3, the same ids the creator switches on.
 */
package app.ads;

import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.internal.ads.l30;
import com.google.android.gms.internal.ads.m30;

import m4.a1_2;
import m4.z0_2;

public final class ParcelableBinderPair extends k5.a_2 {
    @NonNull public static final android.os.Parcelable.Creator<app.ads.ParcelableBinderPair> CREATOR = new PairParcelCreator();
    public final boolean enabled;
    public final a1_2 binderInterface;
    public final android.os.IBinder binder;

    public ParcelableBinderPair(boolean enabled, @androidx.annotation.Nullable android.os.IBinder binderInterface, @androidx.annotation.Nullable android.os.IBinder binder) {
        this.enabled = enabled;
        // A null binder stays null rather than being passed to z0_2.T5.
        this.binderInterface = binderInterface != null ? z0_2.T5(binderInterface) : null;
        this.binder = binder;
    }

    public final boolean getEnabled() {
        return this.enabled;
    }

    @Nullable
    public final a1_2 getBinderInterface() {
        return this.binderInterface;
    }

    @Nullable
    public final m30 getBinderWrapper() {
        // l30.T5 runs on every call, so nothing is cached, and a null binder gives null.
        return this.binder == null ? null : l30.T5(this.binder);
    }

    @Override
    public final void writeToParcel(@NonNull Parcel dest, int flags) {
        // The value from k5.c_2.a is passed to k5.c_2.b after the last field, so every field must
        // be written between those two calls.
        int headerStart = k5.c_2.a(dest);
        k5.c_2.c(dest, 1, this.enabled);
        a1_2 iface = this.binderInterface;
        // Writes the binder taken from the stored interface, or null when there is none.
        k5.c_2.j(dest, 2, iface == null ? null : iface.asBinder(), false);
        k5.c_2.j(dest, 3, this.binder, false);
        k5.c_2.b(dest, headerStart);
    }
}
