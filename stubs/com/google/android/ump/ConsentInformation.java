// Stand-in for Google's User Messaging Platform ConsentInformation, which is not served here: the
// consent info update always succeeds and ads may always be requested.
package com.google.android.ump;

import android.app.Activity;

public final class ConsentInformation {

    ConsentInformation() {
    }

    /** Calls the success listener on the calling thread; there is nothing to ask. */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onSuccess,
            OnConsentInfoUpdateFailureListener onFailure) {
        onSuccess.onConsentInfoUpdateSuccess();
    }

    public boolean canRequestAds() {
        // This is fixed true, while the real value follows consent status.
        return true;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }
}
