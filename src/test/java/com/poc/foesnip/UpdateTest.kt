/*
 * Checks the update offer made when MainActivity launches, against a StubServer that serves a temp
 * folder holding version.txt and a fake foesnip.apk. launch() waits for the /FOESNIP/version
 * request, then half a second more for the answer to be handled. A newer version shows a snackbar
 * whose action downloads the APK into the cache and asks for the unknown-apps permission. Once
 * that is granted, an ACTION_VIEW install intent through the app's file provider follows; the same
 * version shows nothing.
 */
package com.poc.foesnip

import android.content.Intent
import android.provider.Settings
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.StubServer
import java.io.File
import java.nio.file.Files
import com.google.android.material.R as MaterialR

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private var server: StubServer? = null

    private fun launch(version: String): MainActivity {
        val data = Files.createTempDirectory("stub")
        File(data.toFile(), "version.txt").writeText(version)
        File(data.toFile(), "foesnip.apk").writeText("apk bytes")
        server = StubServer.start(0, data)
        System.setProperty("foesnip.server", "http://127.0.0.1:${server!!.port()}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(ServiceHarness.waitUntil(10000) { server!!.requests().any { it.path == "/FOESNIP/version" } })
        // Seeing the version request does not mean its answer is shown yet; these 500 ms let it be
        // handled.
        ServiceHarness.waitUntil(500) { false }
        return activity
    }

    @After
    fun stopServer() {
        System.clearProperty("foesnip.server")
        server?.stop()
    }

    @Test
    fun newerVersionIsOfferedDownloadedAndInstalledAfterPermission() {
        val activity = launch("57")
        assertTrue(activity.findViewById<TextView>(MaterialR.id.snackbar_text).text.contains("57"))

        activity.findViewById<TextView>(MaterialR.id.snackbar_action).performClick()
        // The app may not install packages yet: the permission page is asked for with code 1234.
        assertTrue(ServiceHarness.waitUntil(10000) { shadowOf(activity).peekNextStartedActivityForResult() != null })
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1234, request.requestCode)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, request.intent.action)
        // The APK is already in the cache when the permission page is asked for.
        assertArrayEquals("apk bytes".toByteArray(), File(activity.cacheDir, "foesnip.apk").readBytes())

        // The install permission is granted before the result returns, so that result leads to the
        // install intent.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, null)
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.poc.foesnip.fileprovider", install.data?.authority)
    }

    @Test
    fun sameVersionShowsNothing() {
        val activity = launch("56")
        // With version 56 the snackbar view does not exist at all.
        assertNull(activity.findViewById<TextView>(MaterialR.id.snackbar_text))
    }
}
