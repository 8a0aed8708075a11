// Stand-in for the Firebase Analytics Kotlin extension, which is not served here: `Firebase.analytics`
// gives the one analytics object, which records nothing outside the app.
package com.google.firebase.analytics.ktx

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase

private val sharedAnalytics = FirebaseAnalytics()

val Firebase.analytics: FirebaseAnalytics
    get() = sharedAnalytics
