/*
 * initRecorder builds the projection, the reader, the capture thread and the virtual display.
 * Frames then reach onFrame on that thread, which throttles them and turns them into bitmaps. stop
 * releases everything; it runs before every new start and when the system ends the capture, and
 * every field is null while no capture runs.
 */
package com.poc.foesnip

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log

/**
 * Turns the screen capture granted in MainActivity into frames for the screenshot detector: a
 * virtual display mirrors the screen into an ImageReader, and a frame is handed to
 * ScreenshotDetector.treatImage when the detector is free and MeanComputer.IMAGE_CAPTURE_DELAY
 * has passed since the previous one.
 */
class ScreenCaptureManager(private val service: FloatingControlService) {
    private var mediaProjection: MediaProjection? = null
    private var imageReader: ImageReader? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var captureThread: HandlerThread? = null
    private var nextCapture = 0L

    /** [intent] is the "ON_SCREEN_RECORD_GRANTED" broadcast: the consent result and the display size. */
    fun initRecorder(intent: Intent) {
        // Nothing starts without the consent intent. The size extras fall back to the service's
        // screen size.
        val data = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
        val width = intent.getIntExtra("DISPLAY_X", service.screenWidth)
        val height = intent.getIntExtra("DISPLAY_Y", service.screenHeight)
        if (width <= 0 || height <= 0) return
        // Any earlier capture is released first, so a second grant does not leave two virtual
        // displays feeding frames.
        stop()
        val manager = service.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        val projection = manager.getMediaProjection(Activity.RESULT_OK, data) ?: return
        val thread = HandlerThread("ScreenCapture").also { it.start() }
        val handler = Handler(thread.looper)
        // With two buffers, the reader can still fill one while onFrame holds the other.
        val reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
        reader.setOnImageAvailableListener({ onFrame(it) }, handler)
        // The system requires a callback before the virtual display is made; a capture stopped
        // from the system UI releases everything.
        projection.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() {
                stop()
            }
        }, handler)
        mediaProjection = projection
        imageReader = reader
        captureThread = thread
        // AUTO_MIRROR makes the virtual display show the default display's content, drawn into the
        // reader's surface. The listener and the callback both run on the capture thread's
        // handler.
        virtualDisplay = projection.createVirtualDisplay("foesnip_capture", width, height,
            service.resources.displayMetrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            reader.surface, null, handler)
    }

    private fun onFrame(reader: ImageReader) {
        // One image per notification; acquireLatestImage is not used, so every frame is released.
        val image = try {
            // acquireNextImage throws IllegalStateException when the reader's two images are
            // already held, and that frame is skipped.
            reader.acquireNextImage()
        } catch (e: IllegalStateException) {
            null
        } ?: return
        try {
            val now = SystemClock.uptimeMillis()
            // A frame is dropped while the delay runs or the detector is busy. This return still
            // goes through the finally block.
            if (now < nextCapture || service.screenshotDetector.isProcessing()) return
            // Set before the conversion, so the delay counts from the frame's start: with 888 ms,
            // a frame taken at 1000 lets the next one through at 1888.
            nextCapture = now + MeanComputer.IMAGE_CAPTURE_DELAY
            val plane = image.planes[0]
            // Rows may be padded past the image width: the padding is copied, then cut off.
            val rowPixels = plane.rowStride / plane.pixelStride
            val padded = Bitmap.createBitmap(rowPixels, image.height, Bitmap.Config.ARGB_8888)
            padded.copyPixelsFromBuffer(plane.buffer)
            val bitmap = if (rowPixels == image.width) padded
                else Bitmap.createBitmap(padded, 0, 0, image.width, image.height)
            service.screenshotDetector.treatImage(bitmap, false)
        } catch (e: Exception) {
            Log.e("ScreenCaptureManager", "frame", e)
        } finally {
            image.close()
        }
    }

    fun stop() {
        virtualDisplay?.release()
        virtualDisplay = null
        imageReader?.setOnImageAvailableListener(null, null)
        imageReader?.close()
        imageReader = null
        // The field is cleared before stop is called on the projection, so a stop reached again
        // through the onStop callback does not stop the projection twice.
        val projection = mediaProjection
        mediaProjection = null
        projection?.stop()
        captureThread?.quitSafely()
        captureThread = null
    }
}
