/*
 * Robolectric tests of the floating-control service itself. They cover overlay setup and repeated
 * start commands, the world dialog, frames read from the screen-capture ImageReader and how
 * capture is paced, frames that cannot be read, the information overlay shown until masks are set,
 * and the crop, mask and scale steps. MeanComputer's APPLY_MASK and IMAGE_CAPTURE_DELAY are static
 * state shared by all tests, so reset puts them back to true and 888 before each one. capture
 * reaches the service's private capture manager and its ImageReader by reflection, so frames take
 * the real capture path instead of going through treat.
 */
package com.poc.foesnip

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.media.ImageReader
import android.os.Looper
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.poc.foesnip.ServiceHarness.Line
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = ServiceHarness.LANDSCAPE)
class ServiceJobsTest {
    /**
     * Mask preferences as the service reads them; once they are stored, the service treats masks
     * as set.
     */
    private val masks = mapOf("maskStart" to 900, "maskEnd" to 1500, "maskTop" to 300,
        "maskAvailPfTop" to 60, "maskAvailPfBottom" to 90)

    @Before
    fun reset() {
        MeanComputer.APPLY_MASK = true
        // 888 ms is the slow capture delay that the service restores by itself when it sees no
        // known screen.
        MeanComputer.IMAGE_CAPTURE_DELAY = 888
    }

    /**
     * The information overlay is a top-level window view, so it is matched on its own id.
     */
    private fun information(service: FloatingControlService) =
        ServiceHarness.overlays(service).first { it.id == R.id.tvInformation }

    // The frames the capture hands on, drawn on the ImageReader's surface as the screen would be.
    private fun capture(service: FloatingControlService, vararg lines: Line) {
        val manager = FloatingControlService::class.java.getDeclaredField("screenCaptureManager")
            .apply { isAccessible = true }.get(service)
        val reader = ScreenCaptureManager::class.java.getDeclaredField("imageReader")
            .apply { isAccessible = true }.get(manager) as ImageReader
        // Drawing on the reader's surface and posting the canvas queues a new image, as a real
        // screen frame would.
        val canvas = reader.surface.lockHardwareCanvas()
        canvas.drawBitmap(ServiceHarness.screen(service, *lines), 0f, 0f, Paint())
        reader.surface.unlockCanvasAndPost(canvas)
    }

    /**
     * Null while reading resultText throws, so waits keep polling instead of failing.
     */
    private fun recognised(service: FloatingControlService) =
        runCatching { service.screenshotDetector.foeGmImageAnalyzer.resultText }.getOrNull()

    @Test
    fun overlaysUpOnceWithWorldAndSnipIcon() {
        val service = ServiceHarness.startService(mapOf("worlds" to "AB"))
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // With worlds "AB", the first world, A, becomes the selected world.
        assertEquals("A", service.sharedPreferences.getString("SELECTED WORLD", "?"))
        val overlays = ServiceHarness.overlays(service).toList()
        assertTrue(overlays.size >= 8)
        assertEquals(View.VISIBLE, information(service).visibility)
        // A second start command leaves the same overlays; the size check catches duplicates that
        // a set comparison would hide.
        service.onStartCommand(null, 0, 2)
        assertEquals(overlays.toSet(), ServiceHarness.overlays(service).toSet())
        assertEquals(overlays.size, ServiceHarness.overlays(service).size)

        // Several worlds: the snip icon opens the world dialog.
        overlays.firstNotNullOf { it.findViewById<View>(R.id.imgSnip) }.performClick()
        ServiceHarness.waitUntil(100) { false }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The neutral button of the world dialog starts MainActivity.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MainActivity::class.java.name, shadowOf(service.application).nextStartedActivity.component?.className)
    }

    @Test
    fun captureFrameIsReadAndPaced() {
        val service = ServiceHarness.startService(mapOf("worlds" to "A"))
        // The consent broadcast hands the fake projection to the service, which starts capturing
        // into its ImageReader.
        LocalBroadcastManager.getInstance(service).sendBroadcast(ServiceHarness.grantedIntent(service))
        shadowOf(Looper.getMainLooper()).idle()
        MeanComputer.IMAGE_CAPTURE_DELAY = 333
        capture(service, Line("Ouvrir la carte", 300f, 100f, 24f))
        assertTrue(ServiceHarness.waitUntil { recognised(service)?.contains("Ouvrir la carte") == true })
        val text = service.screenshotDetector.foeGmImageAnalyzer.visionText
        val line = text.textBlocks.flatMap { it.lines }.first { it.text == "Ouvrir la carte" }
        // The frame was cropped at 23% of the width (184 px) and scaled 3 times for the recogniser.
        val box = line.boundingBox!!
        // (300 - 184) x 3 = 348 px, within 15 px, for the left edge.
        assertEquals((300 - 184) * 3.0, box.left.toDouble(), 15.0)
        // 100 x 3 + 10 = 310 px, within 30 px, for the top edge.
        assertEquals(100 * 3.0 + 10, box.top.toDouble(), 30.0)
        // No known screen: the slow pace and the masks come back.
        assertTrue(ServiceHarness.waitUntil { MeanComputer.IMAGE_CAPTURE_DELAY == 888 })

        // A frame inside the delay is dropped, the next one after it is read.
        capture(service, Line("Premier essai", 300f, 100f, 24f))
        // A frame sent within the 888 ms delay is never read, so after 1.5 s the last text is
        // still the earlier one.
        ServiceHarness.waitUntil(1500) { false }
        assertTrue(recognised(service)!!.contains("Ouvrir la carte"))
        // Moving the system clock 900 ms forward, past the 888 ms delay, lets the next frame be
        // read.
        ShadowSystemClock.advanceBy(Duration.ofMillis(900))
        capture(service, Line("Second essai", 300f, 100f, 24f))
        assertTrue(ServiceHarness.waitUntil { recognised(service)?.contains("Second essai") == true })
    }

    @Test
    fun framesThatCannotBeReadLeaveTheDetectorFree() {
        val detector = ServiceHarness.startService(mapOf("worlds" to "A")).screenshotDetector
        // A null frame returns without leaving the detector busy.
        detector.treatImage(null, false)
        assertFalse(detector.isProcessing())
        // Too small to crop: the frame fails before it reaches the recogniser.
        detector.treatImage(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), false)
        assertFalse(detector.isProcessing())
    }

    @Test
    fun informationShownUntilMasksAreSet() {
        val service = ServiceHarness.startService(mapOf("worlds" to "A"))
        // Without stored masks, the information overlay stays visible after a frame.
        ServiceHarness.treat(service, ServiceHarness.screen(service, Line("Ouvrir la carte", 300f, 100f)))
        assertEquals(View.VISIBLE, information(service).visibility)

        val editor = service.sharedPreferences.edit()
        masks.forEach { (key, value) -> editor.putInt(key, value) }
        editor.commit()
        // A second start command makes the service pick up the new masks, and the information
        // overlay goes away.
        service.onStartCommand(null, 0, 2)
        ServiceHarness.waitUntil(100) { false }
        assertEquals(View.GONE, information(service).visibility)
    }

    @Test
    fun framesAreCroppedMaskedAndScaled() {
        val service = ServiceHarness.startService(masks + ("worlds" to "A"))
        val frame = ServiceHarness.screen(service)
        val cropped = service.screenshotDetector.getCroppedBitmap(frame)!!
        // The crop keeps 23%..77% of the 800 px width: 616 - 184 = 432 px.
        assertEquals(432, cropped.width)
        val masked = service.screenshotDetector.applyMasks(cropped)!!
        // Drawn at 3 times the size, then scaled down to twice the frame once masks are known.
        assertEquals(864, masked.width)
        assertEquals(960, masked.height)
        // (maskStart + threshold .. maskEnd - threshold) below maskTop, and the PF band.
        assertEquals(Color.BLACK, masked.getPixel(800, 400))
        assertEquals(Color.BLACK, masked.getPixel(10, 50))
        assertEquals(Color.WHITE, masked.getPixel(500, 150))
        assertEquals(Color.WHITE, masked.getPixel(400, 400))

        MeanComputer.APPLY_MASK = false
        // With APPLY_MASK off, the same pixel that was blacked out above stays white.
        assertEquals(Color.WHITE, service.screenshotDetector.applyMasks(cropped)!!.getPixel(800, 400))
    }
}
