/*
 * Robolectric tests that feed the floating-control service drawn screens and check the event
 * overlays it shows in response: the battleground ranking grid and its lock reference, auto-fight
 * taps sent through the accessibility service, the treasury's missing-goods list and how it is
 * stored, and the event and incursion step panels. Each test starts the service through
 * ServiceHarness with seeded preferences. It then passes frames to treat, which returns once the
 * detector is free and background work has settled. Finally it reads the views the service added
 * to its WindowManager. The private helpers find those views by id, by leading text or by
 * visibility, and ranking lays out a ranking table as text lines in fixed columns.
 */
package com.poc.foesnip

import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import com.poc.foesnip.ServiceHarness.Line
import com.poc.foesnip.database.AppDatabase
import com.poc.foesnip.database.Ressource
import com.poc.foesnip.model.Quest
import com.poc.foesnip.views.fragment.ProfilFragment
import io.reactivex.rxjava3.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * The landscape qualifier gives an 800x480 px screen, and every Line x used below lies inside the
 * 184..616 px band that the detector keeps.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = ServiceHarness.LANDSCAPE)
class EventsJobsTest {

    @Before
    fun reset() {
        // APPLY_MASK is static state shared by all tests, and ServiceJobsTest turns it off, so it
        // is set back on before each test so that frames are cut to the detection band again.
        MeanComputer.APPLY_MASK = true
    }

    /**
     * Searches every view the service added to its window manager and returns the first descendant
     * with the id; it throws NoSuchElementException when none has it.
     */
    private fun <T : View> overlay(service: FloatingControlService, id: Int): T =
        ServiceHarness.overlays(service).firstNotNullOf { it.findViewById<T>(id) }

    /**
     * Matches on the start of the text, so a label followed by extra content still matches; only
     * top-level overlays that are TextViews are checked.
     */
    private fun labelled(service: FloatingControlService, text: String) =
        ServiceHarness.overlays(service).first { it is TextView && it.text.startsWith(text) } as TextView

    /**
     * Several overlays share this id, so the visibility filter picks the one on screen; single
     * throws if none or more than one is visible.
     */
    private fun visiblePanel(service: FloatingControlService) =
        ServiceHarness.overlays(service).single { it.id == R.id.patrickFloatingView && it.visibility == View.VISIBLE }

    /**
     * Reads the adapter's items rather than the rendered cells, so assertions see each Quest's
     * done and plan fields.
     */
    private fun quests(grid: GridView) = (0 until grid.adapter.count).map { grid.adapter.getItem(it) as Quest }

    /**
     * Draws a header and one row per triple, 100 px apart from y 130: for example the second
     * triple (i = 1) lands at y 230, with "2." at x 190, the name at 245, negotiations at 340 and
     * battles at 510, under header columns at 190, 330 and 500.
     */
    private fun ranking(service: FloatingControlService, vararg rows: Triple<String, Int, Int>) = ServiceHarness.screen(service,
        Line("Activité des champs", 250f, 15f), Line("Rang", 190f, 70f), Line("négociations", 330f, 70f),
        Line("Batailles", 500f, 70f), *rows.flatMapIndexed { i, (name, nego, fight) ->
            val y = 130f + 100f * i
            listOf(Line("${i + 1}.", 190f, y), Line(name, 245f, y), Line("$nego", 340f, y), Line("$fight", 510f, y))
        }.toTypedArray())

    @Test
    fun battlegroundFightersShowAndLockKeepsReference() {
        val service = ServiceHarness.startService(mapOf("worlds" to "A"))
        // A ranking frame makes the battleground overlay visible and fills its grid with one cell
        // per row: rank and name, then negotiations / battles.
        ServiceHarness.treat(service, ranking(service, Triple("Alice", 12, 30), Triple("Bruno", 15, 20)))
        assertEquals(View.VISIBLE, overlay<View>(service, R.id.cbgFloatingView).visibility)
        val grid = overlay<GridView>(service, R.id.rvCbgSumup)
        // Builds each cell with no recycled view, so every call reflects the adapter's current
        // data.
        fun cells() = (0 until grid.adapter.count).map { (grid.adapter.getView(it, null, grid) as TextView).text.toString() }
        assertEquals(listOf("1. Alice\n12 / 30", "2. Bruno\n15 / 20"), cells())

        // Locking keeps the current rows as the reference, and later cells add the difference in
        // brackets, e.g. 14 - 12 = +2 and 35 - 30 = +5 for the first row.
        overlay<View>(service, R.id.btnLock).performClick()
        // Bruno's 8 is under 10, so it may not drop below the 15 seen before.
        ServiceHarness.treat(service, ranking(service, Triple("Alice", 14, 35), Triple("Bruno", 8, 26)))
        // The second row keeps 15 negotiations, so its difference is +0, while battles go from 20
        // to 26, giving +6.
        assertEquals(listOf("1. Alice\n14 / 35 (+2 / +5)", "2. Bruno\n15 / 26 (+0 / +6)"), cells())
        // The reference is persisted under "cbg" plus the world letter, and it still carries the
        // locked battle value 30 rather than the newer 35.
        assertTrue(service.sharedPreferences.getString("cbgA", "")!!.contains("\"fight\":30"))

        // Clear empties both the last detected rows and the lock reference that the detector
        // holds.
        overlay<View>(service, R.id.btnClear).performClick()
        assertTrue(service.screenshotDetector.lastDetectedFighter.isEmpty())
        assertTrue(service.screenshotDetector.lastReferenceForFighter.isEmpty())
    }

    @Test
    fun autoFightTapsAttaquerThroughAccessibilityService() {
        val app = RuntimeEnvironment.getApplication()
        // Lists the accessibility service in the secure setting of enabled services before it is
        // set up, as the system would after the user enables it.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            app.getString(R.string.com_poc_foesnip_com_poc_foesnip_myaccessibilityservice))
        val tapper = Robolectric.setupService(MyAccessibilityService::class.java)
        val service = ServiceHarness.startService(mapOf("worlds" to "A"))
        // The word is drawn 40 px high with its top at y 200, so it covers about y 200..240 and
        // starts at x 250.
        val attack = ServiceHarness.screen(service, Line("Attaquer", 250f, 200f, 40f), Line("Détails", 520f, 200f, 40f))
        ServiceHarness.treat(service, attack)
        // With the auto-fight toggle still off, seeing the button dispatches no gesture.
        assertTrue(shadowOf(tapper).gesturesDispatched.isEmpty())

        val toggle = labelled(service, app.getString(R.string.auto_fight))
        assertEquals(View.VISIBLE, toggle.visibility)
        toggle.performClick()
        ServiceHarness.treat(service, attack)
        // The bounds of the single dispatched stroke give the tap point, and its centre must fall
        // on the drawn word: x within 250 plus the measured text width, y within 195..255.
        val tap = RectF()
        shadowOf(tapper).gesturesDispatched.single().description().getStroke(0).path.computeBounds(tap, true)
        val width = Paint().apply { textSize = 40f }.measureText("Attaquer")
        assertTrue("$tap", tap.centerX() in 250f..250f + width && tap.centerY() in 195f..255f)
    }

    @Test
    fun treasuryReadLeavesMissingListAndIsStoredOnLeaving() {
        // Turning on OPTION_TRESO enables the treasury overlay, and the wait lets its
        // missing-goods list load from the database in the background.
        val service = ServiceHarness.startService(mapOf("worlds" to "B", ProfilFragment.OPTION_TRESO to true))
        assertTrue(ServiceHarness.waitUntil { service.floatingTresorerieView!!.hasMissingTresorerie() })
        // "Cuivre" stands under the era's name, as the second line of its text block.
        ServiceHarness.treat(service, ServiceHarness.screen(service, Line("Niveau 4", 200f, 20f), Line("Profil", 450f, 20f),
            Line("Tissu", 200f, 60f), Line("Bois d'ébène", 340f, 60f), Line("1234", 210f, 95f), Line("567", 350f, 95f),
            Line("Haut Moyen Âge", 200f, 140f), Line("Cuivre", 200f, 170f), Line("890", 210f, 205f),
            Line("La trésorerie de la guilde", 250f, 420f)))
        // Goods read from the treasury frame leave the missing list: Tissu and Cuivre are gone,
        // while Fer, which was never drawn, stays.
        val overlay = labelled(service, "Marchandises manquantes")
        assertEquals(View.VISIBLE, overlay.visibility)
        assertFalse(overlay.text.contains("Tissu") || overlay.text.contains("Cuivre"))
        assertTrue(overlay.text.contains("Fer"))

        // Leaving for a map screen hides the overlay and stores the quantities read for world B.
        ServiceHarness.treat(service, ServiceHarness.screen(service, Line("Ouvrir la carte", 300f, 100f)))
        assertEquals(View.GONE, overlay.visibility)
        val dao = service.db!!.ressourceDao()
        // Runs the query on the io scheduler and blocks for the rows, then keys each quantity by
        // its good name.
        fun stored() = dao.getLoggedForLast24h("B", 0).subscribeOn(Schedulers.io()).blockingGet().associate { it.name to it.quantity }
        assertTrue(ServiceHarness.waitUntil { stored().isNotEmpty() })
        // "Bois d'ébène" on screen is stored as "Ébène", so read labels are mapped to stored good
        // names.
        assertEquals(mapOf("Tissu" to 1234, "Ébène" to 567, "Cuivre" to 890), stored())
    }

    @Test
    fun goodsLoggedInTheLastDayForTheWorldAreNotAskedAgain() {
        // One day plus one second ago, just outside a 24-hour window.
        val dayAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1) - 1000
        AppDatabase.getInstance(RuntimeEnvironment.getApplication())!!.ressourceDao().insertRessources(listOf(
            Ressource(null, "C", "Fer", 5, ereId = 2), Ressource(null, "D", "Or", 5, ereId = 3),
            Ressource(null, "C", "Sel", 5, dayAgo, 4))).subscribeOn(Schedulers.io()).blockingAwait()
        val service = ServiceHarness.startService(mapOf("worlds" to "C"))
        val missing = service.floatingTresorerieView!!.unfoundTresoList
        assertTrue(ServiceHarness.waitUntil { missing.isNotEmpty() })
        // Fer, logged recently for C, counts as found; Or was logged only for world D and Sel too
        // long ago, so both stay missing for C.
        assertEquals(listOf(false, true, true), listOf("Fer", "Or", "Sel").map { name -> missing.any { it.name == name } })
    }

    @Test
    fun saintPatrickScreenShowsEventStepsKeptPerWorld() {
        val service = ServiceHarness.startService(mapOf("worlds" to "A"))
        // Drawing these three lines makes the service show the event panel and its steps grid.
        ServiceHarness.treat(service, ServiceHarness.screen(service, Line("Voir les prix", 200f, 60f),
            Line("Festival suivant", 200f, 200f), Line("Continuer", 420f, 300f)))
        val grid = visiblePanel(service).findViewById<GridView>(R.id.rvPatrick)
        assertTrue(grid.adapter.count > 1)
        // Clicking the first cell marks that step done, and the mark survives the reload that
        // onWorldSelected triggers, while the second step stays open.
        grid.adapter.getView(0, null, grid).performClick()
        service.onWorldSelected()
        assertEquals(listOf(true, false), quests(grid).take(2).map { it.done })
    }

    @Test
    fun incursionPanelMarksStepsMovesMapResetsAndMapDrags() {
        val service = ServiceHarness.startService(mapOf("worlds" to "A"))
        // The incursion panel opens from its labelled overlay button, not from a screen frame.
        labelled(service, service.getString(R.string.iq)).performClick()
        val panel = visiblePanel(service)
        val map = overlay<ImageView>(service, R.id.map)
        // Samples one pixel of the map bitmap; the value changes when a step from another plan is
        // chosen.
        fun planColour() = (map.drawable as BitmapDrawable).bitmap.getPixel(24, 24)
        assertEquals(View.VISIBLE, map.visibility)
        assertEquals(0xFF1E66D0.toInt(), planColour())

        val grid = panel.findViewById<GridView>(R.id.rvPatrick)
        // Index of the second step whose plan is not 0; clicking it switches the map to that
        // plan's colour.
        val secondPlanStep = quests(grid).indices.filter { quests(grid)[it].plan != 0 }[1]
        grid.adapter.getView(secondPlanStep, null, grid).performClick()
        assertEquals(0xFFE07A10.toInt(), planColour())
        // Tapping tvTown resets every step to not done.
        panel.findViewById<View>(R.id.tvTown).performClick()
        assertTrue(quests(grid).none { it.done })

        // Builds a raw MotionEvent with down time 0 at the given point and sends it through the
        // map's normal touch dispatch.
        fun touch(action: Int, x: Float, y: Float) =
            map.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))
        // Dragging from (100, 100) by -600 on both axes would push the map off screen, but its
        // position ends at (0, 0) and its width stays one eighth of the screen, 100 px of 800.
        touch(MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(MotionEvent.ACTION_MOVE, -500f, -500f)
        touch(MotionEvent.ACTION_UP, -500f, -500f)
        val params = map.layoutParams as WindowManager.LayoutParams
        assertEquals(listOf(0, 0, service.screenWidth / 8), listOf(params.x, params.y, params.width))
        // A down and up at the same point, followed by 300 ms of main-looper time, leaves the
        // map's rotation at 0.
        touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(MotionEvent.ACTION_UP, 10f, 10f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(0f, map.rotation)
    }
}
