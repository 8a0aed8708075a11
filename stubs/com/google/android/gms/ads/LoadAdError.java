// Stand-in for the Google Mobile Ads SDK's LoadAdError, which is not served here: the error code
// of a failed banner load (the placeholder banner never fails).
package com.google.android.gms.ads;

public final class LoadAdError {

    private final int code;

    public LoadAdError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
