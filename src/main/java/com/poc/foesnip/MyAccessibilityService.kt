/*
 * Listens, for as long as the service lives, to the app's local CLICK_REQUEST broadcasts and
 * replays each one as a single tap at the given screen coordinates. It reads no accessibility
 * events.
 */
package com.poc.foesnip

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Path
import android.view.accessibility.AccessibilityEvent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Turns the analyser's click requests into taps while auto-fight runs.
 */
class MyAccessibilityService : AccessibilityService() {

    /**
     * A one-point path with a 50 ms stroke starting at once makes a tap rather than a swipe.
     */
    private val clickRequestReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val path = Path()
            path.moveTo(intent.getFloatExtra(FloatingControlService.COORDINATE_X, 0f),
                intent.getFloatExtra(FloatingControlService.COORDINATE_Y, 0f))
            val tap = GestureDescription.Builder()
                .addStroke(GestureDescription.StrokeDescription(path, 0, 50))
                .build()
            // No callback is given, so whether the tap was performed or cancelled is never
            // reported back.
            dispatchGesture(tap, null, null)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Only broadcasts sent through LocalBroadcastManager inside this process reach the
        // receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(clickRequestReceiver, IntentFilter(FloatingControlService.CLICK_REQUEST))
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(clickRequestReceiver)
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}
}
