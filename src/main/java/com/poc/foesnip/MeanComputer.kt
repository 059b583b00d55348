/*
 * Each instance keeps a running count and total and logs their integer mean after every push. The
 * companion values are shared by all instances.
 */
package com.poc.foesnip

import android.util.Log

/**
 * Keeps the mean of the durations pushed under one name (for example the text recognition time of
 * each frame) and logs it. The companion holds the capture settings that ScreenshotDetector tunes
 * from what it recognises: the delay between two captured frames (333 ms on a known screen, 888 ms
 * otherwise) and whether the snipe masks are drawn over the frames.
 */
class MeanComputer(private val name: String) {
    private var count = 0L
    private var total = 0L

    companion object {
        /**
         * Volatile because they are written while frames are analysed and read by
         * ScreenCaptureManager on its capture thread.
         */
        @Volatile
        var APPLY_MASK = true
        @Volatile
        var IMAGE_CAPTURE_DELAY = 888
    }

    fun push(duration: Long) {
        count++
        total += duration
        // The mean is truncated: 1000 ms over 3 pushes logs 333.
        Log.i("MeanComputer", "$name: ${total / count} ms on average over $count")
    }
}
