/*
 * Drives start and stop from MainActivity, plus service teardown. A StubServer on a free port
 * stands in for the server through the foesnip.server property. Before each test the preferences
 * get a nickname containing a space and '&', plus a player ID. The first test checks that this
 * nickname reaches the server intact, which covers how query parameters are encoded. After each
 * test the property is cleared and the server stopped.
 */
package com.poc.foesnip

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import server.StubServer

@RunWith(RobolectricTestRunner::class)
class StartStopTest {
    private lateinit var server: StubServer

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port, which is read back with port().
        server = StubServer.start(0)
        System.setProperty("foesnip.server", "http://127.0.0.1:${server.port()}")
        RuntimeEnvironment.getApplication().getSharedPreferences("foePictou_SP", Context.MODE_PRIVATE)
            .edit().putString("nickname", "Pic tou&co").putLong("playerId", 1001).commit()
    }

    @After
    fun stopServer() {
        System.clearProperty("foesnip.server")
        server.stop()
    }

    @Test
    fun startAsksConsentHandsItToServiceAndSendsSnipeCount() {
        // Overlays are allowed, so Start goes on to ask for capture consent.
        ShadowSettings.setCanDrawOverlays(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val granted = mutableListOf<Intent>()
        LocalBroadcastManager.getInstance(activity).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { granted.add(intent) }
        }, IntentFilter("ON_SCREEN_RECORD_GRANTED"))

        activity.findViewById<View>(R.id.btn_start).performClick()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Start records a service start first; consent is asked for next.
        assertEquals(FloatingControlService::class.java.name, app.nextStartedService.component?.className)
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertNotNull(consent)
        val data = ServiceHarness.consentData()
        // ServiceHarness supplies the consent data returned as RESULT_OK.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, data)
        assertTrue(ServiceHarness.waitUntil(5000) { granted.isNotEmpty() })
        val sent = granted.single()
        // The broadcast nests the consent data as an Intent holding the media projection extra,
        // next to the screen size: width at least height, and height above 0.
        assertTrue(sent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.extras!!.containsKey(
            android.media.projection.MediaProjectionManager.EXTRA_MEDIA_PROJECTION))
        assertTrue(sent.getIntExtra("DISPLAY_X", 0) >= sent.getIntExtra("DISPLAY_Y", 0))
        assertTrue(sent.getIntExtra("DISPLAY_Y", 0) > 0)
        // First start: masks unset, so the mask dialog shows instead of finishing.
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("customDialog"))

        // The snipe-count request is picked out by its v parameter. It is sent in the background,
        // hence the 10 s wait.
        assertTrue(ServiceHarness.waitUntil(10000) { server.requests().any { it.params["v"] == "56" } })
        val count = server.requests().first { it.params["v"] == "56" }
        assertEquals("Pic tou&co", count.params["nick"])
        // Only the count's form is checked: it must parse as an integer.
        assertNotNull(count.params["count"]!!.toIntOrNull())
    }

    @Test
    fun stopRemovesOverlaysAndStopsService() {
        val service = ServiceHarness.startService(mapOf("worlds" to "A"))
        val overlays = ServiceHarness.overlays(service).toList()
        assertTrue(overlays.isNotEmpty())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        activity.findViewById<View>(R.id.btn_stop).performClick()
        val stop = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(FloatingControlService::class.java.name, stop.component?.className)
        // Robolectric only records started services, so the stop intent is delivered by hand;
        // startId 2 follows the first start.
        service.onStartCommand(stop, 0, 2)
        // This waits the full 200 ms so that queued work can run.
        ServiceHarness.waitUntil(200) { false }

        // Only the activity's own window may be left.
        assertTrue(ServiceHarness.overlays(service).none { it in overlays })
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun destroyedServiceRemovesOverlaysAndStopsTheCapture() {
        val service = ServiceHarness.startService(mapOf("worlds" to "A"))
        // The grant broadcast is sent and the main looper idled, so the receiver starts the
        // capture before the fields are read.
        LocalBroadcastManager.getInstance(service).sendBroadcast(ServiceHarness.grantedIntent(service))
        shadowOf(Looper.getMainLooper()).idle()
        val overlays = ServiceHarness.overlays(service).toList()
        // These private fields are reached by reflection: the capture manager, then its
        // ImageReader.
        val manager = FloatingControlService::class.java.getDeclaredField("screenCaptureManager")
            .apply { isAccessible = true }.get(service)
        val reader = ScreenCaptureManager::class.java.getDeclaredField("imageReader").apply { isAccessible = true }
        assertNotNull(reader.get(manager))

        // onDestroy is called directly, and the reader must be null afterwards.
        service.onDestroy()
        assertTrue(ServiceHarness.overlays(service).none { it in overlays })
        assertNull(reader.get(manager))
    }
}
