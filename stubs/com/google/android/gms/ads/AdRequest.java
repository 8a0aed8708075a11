// Stand-in for the Google Mobile Ads SDK's AdRequest, which is not served here: an empty request
// and the error code the app checks for.
package com.google.android.gms.ads;

public final class AdRequest {

    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
