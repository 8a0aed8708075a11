// Stand-in for the Firebase Kotlin extensions' entry object, which is not served here: the
// receiver of the `Firebase.analytics` property.
package com.google.firebase.ktx

object Firebase
