// Stand-in for Firebase Analytics, which is not served here: an analytics object that records
// nothing and sends nothing outside the app.
package com.google.firebase.analytics;

public final class FirebaseAnalytics {

    public FirebaseAnalytics() {
    }
}
