/*
 * Callback that receives one AdData event per onEvent call.
 */
package app.ads;

import androidx.annotation.NonNull;

public interface EventListener {

    void onEvent(@NonNull AdData event);
}
