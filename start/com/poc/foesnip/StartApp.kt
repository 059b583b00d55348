/*
 * start() runs in a fixed order: stub addresses if asked, activity setup, an optional player
 * search, one PNG per tab, the capture path when screens are given, and finally the toasts.
 * runHelper sends each screenshot through the real capture path: it draws on the VirtualDisplay's
 * surface, waits for the screenshot detector to pick the frame up and finish, then saves every
 * overlay shown. Private fields are reached by reflection through field(). toastsShown persists
 * across calls, so each toast prints once.
 */
package com.poc.foesnip

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.hardware.display.VirtualDisplay
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings
import java.io.File
import java.time.Duration

/**
 * The start command (see README, ./start.sh): runs the app in its host, Robolectric, and does the
 * host's part only. It starts MainActivity through its lifecycle, optionally types a name in the
 * who-am-I page, saves a PNG of each tab under target/start/ and prints the texts shown. With
 * screens, it presses Start as a user would (overlay permission and screen-capture consent granted),
 * draws each screenshot PNG on the capture's virtual display, where the device's frames arrive, and
 * saves the overlay windows as PNG with their texts and the toasts shown.
 * Options are system properties: stub, port, find, pick, screens (comma separated PNG paths).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
class StartApp {
    /**
     * The output folder is created when the test class is built.
     */
    private val out = File("target/start").apply { mkdirs() }

    @Test
    fun start() {
        if (System.getProperty("stub") == "true") {
            // In stub mode, the server and stats addresses both point to the local port, 8089 by
            // default.
            val address = "http://127.0.0.1:" + System.getProperty("port", "8089")
            System.setProperty("foesnip.server", address)
            System.setProperty("foesnip.stats", address)
        }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // settle() always waits the full time, since its condition is never true, leaving
        // background work time to finish.
        settle(2000)
        val find = System.getProperty("find", "")
        if (find.isNotEmpty()) {
            show(activity, "whoami")
            activity.findViewById<EditText>(R.id.edPlayerSearch).setText(find)
            activity.findViewById<View>(R.id.btnSearchPlayer).performClick()
            settle(8000)
            show(activity, "whoami-result")
            System.getProperty("pick")?.let { pick ->
                val list = activity.findViewById<RecyclerView>(R.id.rvFoundPlayers)
                // pick is an adapter position. A row that is not bound gives null, and the click
                // is then skipped silently.
                list.findViewHolderForAdapterPosition(pick.toInt())?.itemView?.performClick()
                settle(3000)
            }
        }
        val pager = activity.findViewById<ViewPager>(R.id.optionViewPager)
        // With no adapter there are 0 tabs and no PNGs.
        for (tab in 0 until (pager.adapter?.count ?: 0)) {
            pager.currentItem = tab
            settle(3000)
            show(activity, "tab-" + pager.adapter!!.getPageTitle(tab))
        }
        val screens = System.getProperty("screens", "").split(",").filter { it.isNotBlank() }
        if (screens.isNotEmpty()) runHelper(activity, screens)
        printToasts()
    }

    private fun runHelper(activity: Activity, screens: List<String>) {
        ShadowSettings.setCanDrawOverlays(true)
        activity.findViewById<View>(R.id.btn_start).performClick()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Starting the service only records it, so Robolectric builds and starts it from the
        // recorded intent.
        val service = Robolectric.buildService(FloatingControlService::class.java, app.nextStartedService)
            .create().startCommand(0, 1).get()
        settle(500)
        val consent = shadowOf(activity).nextStartedActivityForResult
        // Consent is granted only after the service exists.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, ServiceHarness.consentData())
        settle(500)
        println("== service started, overlays: " + ServiceHarness.overlays(service).size)
        val capture = field(service, "screenCaptureManager")
        for ((index, path) in screens.withIndex()) {
            // The display is read for each frame; if the capture never started, this fails.
            val display = field(capture!!, "virtualDisplay") as VirtualDisplay? ?: error("no screen capture")
            val surface = display.surface
            val frame = BitmapFactory.decodeFile(path) ?: error("cannot read $path")
            // The frame is stretched over the service's full screen size, on black.
            val canvas = surface.lockHardwareCanvas()
            canvas.drawColor(Color.BLACK)
            canvas.drawBitmap(frame, null, Rect(0, 0, service.screenWidth, service.screenHeight), null)
            surface.unlockCanvasAndPost(canvas)
            // The code waits first for the detector to pick the frame up, then for it to finish.
            ServiceHarness.waitUntil(5000) { service.screenshotDetector.isProcessing() }
            ServiceHarness.waitUntil { !service.screenshotDetector.isProcessing() }
            // A frame's time passes, so that the overlay windows lay out what changed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            settle(1500)
            println("== screen $path")
            for ((n, view) in ServiceHarness.overlays(service).withIndex()) {
                // The activity's own window is skipped, and so are hidden or zero-sized views:
                // createBitmap throws on a zero width or height.
                if (view != activity.window.decorView && view.isShown && view.width > 0 && view.height > 0) save(view, "screen$index-overlay$n")
            }
            printToasts()
            // The device's clock moves on before the next frame, as the capture's pace wants.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MeanComputer.IMAGE_CAPTURE_DELAY.toLong()))
        }
    }

    private fun field(target: Any, name: String): Any? =
        target.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(target)

    private fun settle(millis: Long) {
        ServiceHarness.waitUntil(millis) { false }
    }

    private fun show(activity: Activity, name: String) {
        save(activity.window.decorView, name)
    }

    private fun save(view: View, name: String) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Every character other than letters, digits, '_' and '-' becomes '_', so "tab-A B" is
        // saved as tab-A_B.png.
        val file = File(out, name.replace(Regex("[^A-Za-z0-9_-]"), "_") + ".png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $name (${file.path})")
        printTexts(view)
    }

    private fun printTexts(view: View) {
        // A hidden or fully off-screen view is skipped along with its whole subtree.
        if (!view.isShown || !view.getGlobalVisibleRect(Rect())) return
        // A text with several lines prints on one line, with the lines joined by " | ".
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text.toString().replace("\n", " | "))
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }

    private var toastsShown = 0

    private fun printToasts() {
        val toasts = shadowOf(RuntimeEnvironment.getApplication()).shownToasts
        // Only the toasts shown since the last call are printed, their text read from the shadow's
        // private field.
        for (i in toastsShown until toasts.size) println("== toast: " + field(shadowOf(toasts[i]), "text"))
        toastsShown = toasts.size
        // Idling runs the queued main-thread work before the next step.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
