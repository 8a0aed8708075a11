/*
 * Callback that takes a p20 result together with a non-null message string.
 */
package app.ads;

import androidx.annotation.NonNull;

import com.google.android.gms.internal.ads.p20;

public interface ResultListener {

    void onResult(@NonNull p20 result, @NonNull String message);
}
