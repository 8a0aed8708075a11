// Stand-in for the Google Mobile Ads SDK's MobileAds, which is not served here: keeps the request
// configuration and reports initialization as complete at once, with no network.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private static RequestConfiguration requestConfiguration;

    private MobileAds() {
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    /** Calls the listener on the calling thread; there is nothing to set up. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // No InitializationStatus is passed, unlike the SDK's listener.
        if (listener != null) {
            listener.onInitializationComplete();
        }
    }

    public interface OnInitializationCompleteListener {
        void onInitializationComplete();
    }
}
