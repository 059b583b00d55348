// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (Firebase is not on Maven
// Central): recorded exceptions are written to the Android log only.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {

    fun recordException(throwable: Throwable) {
        // Only logged, where Crashlytics uploads it as a non-fatal report.
        Log.e("FirebaseCrashlytics", "recorded exception", throwable)
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
