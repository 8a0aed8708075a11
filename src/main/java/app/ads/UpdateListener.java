/*
 * Callback that takes a p20 result, without the message ResultListener carries.
 */
package app.ads;

import androidx.annotation.NonNull;

import com.google.android.gms.internal.ads.p20;

public interface UpdateListener {

    void onUpdate(@NonNull p20 result);
}
