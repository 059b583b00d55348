/*
 * Builds the service-side fixtures that the Robolectric test classes share: it seeds preferences
 * and starts FloatingControlService, paints synthetic screens, passes them to the screenshot
 * detector and polls the main looper. Every wait goes through waitUntil, which idles the main
 * looper between checks, so main-thread posts run while background threads keep working in real
 * time. treat relies on it twice, first for the detector's busy flag and then for a fixed settling
 * time. consentData, grantedIntent and FakeProjection together stand in for the screen-capture
 * consent that MainActivity forwards to the service.
 */
package com.poc.foesnip

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * Shared Robolectric test helper for the helper service.
 *
 * Annotate the test class with `@Config(qualifiers = ServiceHarness.LANDSCAPE)` (an 800x480 px
 * landscape screen), then:
 * - `startService(prefs)`: overlay permission granted, `prefs` written to "foePictou_SP" (String, Int,
 *   Long, Boolean or Float values, e.g. "worlds" to "A"), FloatingControlService created and given
 *   a plain start command as MainActivity.checkAndStartService sends it, main looper idled.
 * - `screen(service, Line("Utiliser 1 PF", 300f, 40f), ...)`: a white bitmap of the service's
 *   landscape screen (screenWidth x screenHeight) with each line drawn black (or `color`), `size`
 *   px high (default 20, keep 14 or more), its top-left corner at (x, y). ScreenshotDetector keeps
 *   only x in 23%..77% of the width (184..616 px here) while masks apply.
 * - `treat(service, bitmap)`: screenshotDetector.treatImage(bitmap, false), then runs the main
 *   looper until the frame is processed and background (Rx, database) work has settled.
 * - `waitUntil(timeoutMs) { condition }`: idles the main looper until the condition holds.
 * - `overlays(service)`: the views currently added to the service's WindowManager.
 * - `consentData()`: the screen-capture consent result (its data Intent) carrying a fake
 *   projection binder, which MediaProjectionManager.getMediaProjection accepts;
 *   `grantedIntent(service)` wraps it as MainActivity's "ON_SCREEN_RECORD_GRANTED" broadcast.
 */
object ServiceHarness {
    /**
     * At mdpi one dp is one pixel, so this qualifier gives an 800x480 px landscape screen.
     */
    const val LANDSCAPE = "w800dp-h480dp-land-mdpi"

    data class Line(val text: String, val x: Float, val y: Float, val size: Float = 20f, val color: Int = Color.BLACK)

    fun startService(prefs: Map<String, Any> = emptyMap()): FloatingControlService {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        ShadowSettings.setCanDrawOverlays(true)
        val editor = context.getSharedPreferences("foePictou_SP", Context.MODE_PRIVATE).edit()
        for ((key, value) in prefs) {
            // The when has no else branch, so values of any other type are silently left out of
            // the preferences.
            when (value) {
                is String -> editor.putString(key, value)
                is Int -> editor.putInt(key, value)
                is Long -> editor.putLong(key, value)
                is Boolean -> editor.putBoolean(key, value)
                is Float -> editor.putFloat(key, value)
            }
        }
        /**
         * commit writes before returning, so the service reads these values while it is created.
         */
        editor.commit()
        /**
         * Start id 1 here; ServiceJobsTest later sends start id 2 to check that a repeated command
         * adds no overlays.
         */
        val service = Robolectric.buildService(FloatingControlService::class.java,
            Intent(context, FloatingControlService::class.java)).create().startCommand(0, 1).get()
        /**
         * Runs whatever the service posted to the main looper during onCreate and onStartCommand.
         */
        shadowOf(Looper.getMainLooper()).idle()
        return service
    }

    fun screen(service: FloatingControlService, vararg lines: Line, background: Int = Color.WHITE): Bitmap {
        // Sized from the service's own screen fields, so the detector crops a frame of the size it
        // expects.
        val bitmap = Bitmap.createBitmap(service.screenWidth, service.screenHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(background)
        val paint = Paint().apply { isAntiAlias = true }
        for (line in lines) {
            paint.color = line.color
            paint.textSize = line.size
            // drawText places the baseline, and ascent is negative, so subtracting it puts the top
            // of the text at y; for example, an ascent of -18 puts the baseline at y + 18.
            canvas.drawText(line.text, line.x, line.y - paint.ascent(), paint)
        }
        return bitmap
    }

    fun treat(service: FloatingControlService, bitmap: Bitmap) {
        service.screenshotDetector.treatImage(bitmap, false)
        // check throws IllegalStateException with this message if the detector is still busy after
        // the default 30 s.
        check(waitUntil { !service.screenshotDetector.isProcessing() }) { "frame not processed in time" }
        // A further 300 ms lets results posted back from Rx and database threads reach the main
        // looper.
        waitUntil(300) { false }
    }

    /**
     * Uses wall-clock time, not looper time, and checks every 10 ms after an idle; the condition
     * is tested before the deadline, so it can still pass on the last round, and otherwise the
     * method returns false.
     */
    fun waitUntil(timeoutMs: Long = 30000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(10)
        }
    }

    /**
     * The views the shadow window manager holds for the service right now.
     */
    fun overlays(service: FloatingControlService): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(service.windowManager).views

    fun consentData(): Intent =
        Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, FakeProjection()) })

    /**
     * Adds the screen width and height under DISPLAY_X and DISPLAY_Y, next to the consent data.
     */
    fun grantedIntent(service: FloatingControlService): Intent = Intent("ON_SCREEN_RECORD_GRANTED")
        .putExtra(Intent.EXTRA_INTENT, consentData())
        .putExtra("DISPLAY_X", service.screenWidth).putExtra("DISPLAY_Y", service.screenHeight)

    /** The system's projection token, which a granted consent carries. */
    class FakeProjection : IMediaProjection.Stub() {
        override fun start(callback: IMediaProjectionCallback?) {}
        override fun stop() {}
        override fun canProjectAudio() = false
        override fun canProjectVideo() = true
        override fun canProjectSecureVideo() = false
        // Returns the flags unchanged, so a virtual display keeps the flags its caller passed.
        override fun applyVirtualDisplayFlags(flags: Int) = flags
        override fun registerCallback(callback: IMediaProjectionCallback?) {}
        override fun unregisterCallback(callback: IMediaProjectionCallback?) {}
        override fun getLaunchCookie(): android.app.ActivityOptions.LaunchCookie? = null
        override fun getTaskId() = -1
        override fun setLaunchCookie(cookie: android.app.ActivityOptions.LaunchCookie?) {}
        override fun setTaskId(taskId: Int) {}
        // Reports the token as valid and able to project video, but not audio or secure video;
        // every callback is a no-op.
        override fun isValid() = true
        override fun notifyVirtualDisplayCreated(displayId: Int) {}
    }
}
