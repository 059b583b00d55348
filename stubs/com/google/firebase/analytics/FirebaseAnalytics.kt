// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase is not on Maven Central):
// the events MainActivity logs are written to the Android log only.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    fun logEvent(name: String, params: Bundle?) {
        // The event is only logged, where Firebase Analytics stores it for upload.
        Log.i("FirebaseAnalytics", "event $name $params")
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
