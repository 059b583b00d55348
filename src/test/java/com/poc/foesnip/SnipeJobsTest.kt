/*
 * Each test starts FloatingControlService through ServiceHarness and builds fake contribution
 * screens as text lines at fixed positions. It feeds them with treat, then inspects the snipe
 * overlay, the database, the toasts or the preferences. owner() first shows a monument owner's
 * page, which decides whose monument the following screens are read as. Most frames are treated
 * two or three times before the overlay is read.
 */
package com.poc.foesnip

import android.graphics.Bitmap
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.creageek.segmentedbutton.SegmentedButton
import com.poc.foesnip.ServiceHarness.Line
import com.poc.foesnip.ServiceHarness.treat
import com.poc.foesnip.database.Snip
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.Executors

/**
 * Snipe advice, own monument, level tuner, arc selector and owner toast: contribution screens of a
 * monument fed to the started service.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = ServiceHarness.LANDSCAPE)
class SnipeJobsTest {
    /**
     * These are the five profit views in place order, compared position by position.
     */
    private val profits = listOf(R.id.tvProfitP1, R.id.tvProfitP2, R.id.tvProfitP3, R.id.tvProfitP4, R.id.tvProfitP5)

    /**
     * World A and nickname Pictou are always set. Extra pairs come later in mapOf, so they replace
     * these keys.
     */
    private fun start(vararg prefs: Pair<String, Any>) =
        ServiceHarness.startService(mapOf("worlds" to "A", "nickname" to "Pictou", *prefs))

    /**
     * A single "Grands monuments de <name>" line stands for the owner's page.
     */
    private fun owner(service: FloatingControlService, name: String) =
        treat(service, ServiceHarness.screen(service, Line("Grands monuments de $name", 200f, 40f)))

    /** The Arc from level [level] to the next; rows: rank (null: none), name, PF. */
    private fun contribution(service: FloatingControlService, progress: String, vararg rows: Triple<Int?, String, Int>,
                             level: Int = 10, extra: List<Line> = listOf()): Bitmap {
        val lines = mutableListOf(Line("L'Arche", 300f, 10f), Line("Niveau $level", 200f, 50f),
            Line("Niveau ${level + 1}", 420f, 80f), Line(progress, 300f, 120f), Line("Utiliser 1 PF", 200f, 160f))
        // Row i sits at y = 220 + 45·i, so the second row is at 265. A null rank leaves only the
        // name and PF, as for the user's own line on his monument.
        rows.forEachIndexed { i, (rank, name, pf) ->
            val y = 220f + 45 * i
            rank?.let { lines.add(Line("$it", 200f, y)) }
            lines.add(Line(name, 260f, y))
            lines.add(Line("$pf Points Forge", 420f, y))
        }
        return ServiceHarness.screen(service, *(lines + extra).toTypedArray())
    }

    /**
     * 60/260 leaves 200 PF, with Alice first at 40 and Carl second at 20.
     */
    private fun other(service: FloatingControlService, extra: List<Line> = listOf()) =
        contribution(service, "60/260", Triple(1, "Alice", 40), Triple(2, "Carl", 20), extra = extra)

    /** The snipe overlay, laid out so that its lists are bound. */
    private fun overlay(service: FloatingControlService): View {
        // The first overlay window holding tvTitle is taken as the snipe overlay.
        val view = ServiceHarness.overlays(service).first { it.findViewById<View>(R.id.tvTitle) != null }
        // A RecyclerView creates its children only during layout, so the donator list would be
        // empty without this pass. AT_MOST 2000 lets the view take its own size.
        view.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST))
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        return view
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Room refuses queries on the main thread by default, so the work runs on a new single thread
     * and its result is awaited.
     */
    private fun <T> io(work: () -> T): T = Executors.newSingleThreadExecutor().submit(work).get()

    @Test
    fun snipeAdviceIsShownAndTheSnipeSavedOnce() {
        val service = start()
        owner(service, "Bob")
        // 200 PF remain: 120 keep the first place against Alice's 40 + the 80 left; 100 at 1.9 give 190.
        val frame = other(service, listOf(Line("120", 450f, 160f), Line("Attention", 200f, 440f)))
        repeat(3) { treat(service, frame) }
        val view = overlay(service)
        assertEquals("L'Arche  Niveau 10", view.text(R.id.tvTitle))
        assertEquals("120 PF", view.text(R.id.tvPfToSecure))
        // The profit is the reward less the PF put: 190 - 120 = 70.
        assertEquals(listOf("190", "+70"), listOf(view.text(R.id.tvRewardP1), view.text(R.id.tvProfitP1)))
        val donators = view.findViewById<RecyclerView>(R.id.rvDonators)
        assertEquals(listOf("1. 40", "2. 20"), (0 until donators.childCount).map { (donators.getChildAt(it) as TextView).text.toString() })
        // The frame was treated three times, yet exactly one snipe row matches owner Bob, world A,
        // ARC, level 10 and reward 190.
        assertEquals(1, io { service.db!!.snipDao().find("Bob", "A", "ARC", 10, 190).blockingGet() })
        assertEquals("SNIPE Bob pour 70 PF", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun levelWithoutRewardRowIsReported() {
        val server = server.StubServer.start(0)
        System.setProperty("foesnip.server", "http://127.0.0.1:${server.port()}")
        try {
            val service = start()
            // Level 150 has no reward row for the next level. The report names the monument, level
            // 151 and a rewardID.
            treat(service, contribution(service, "60/260", Triple(1, "Alice", 60), level = 150))
            // The request arrives asynchronously, so the stub's request log is polled.
            assertTrue(ServiceHarness.waitUntil { server.requests().isNotEmpty() })
            assertEquals(mapOf("gm" to "ARCHE", "level" to "151", "rewardID" to "5"), server.requests()[0].params())
        } finally {
            System.clearProperty("foesnip.server")
            server.stop()
        }
    }

    @Test
    fun ownMonumentShowsPlacesToSecureAndAPlaceCanBePicked() {
        val service = start()
        owner(service, "Pictou")
        // 330/630 leaves 300 PF with the donators of SnipArithmeticTest's last test. That gives
        // the same 130, 140, 242 and 280, and P5, which gives nothing, shows "--".
        val frame = contribution(service, "330/630", Triple(1, "Alice", 200), Triple(2, "Carl", 30), Triple(null, "Pictou", 100))
        repeat(2) { treat(service, frame) }
        var view = overlay(service)
        // On the user's own monument, no single PF-to-secure figure is shown.
        assertEquals(View.GONE, view.findViewById<View>(R.id.tvPfToSecure).visibility)
        assertEquals(listOf("+130", "+140", "+242", "+280", "--"), profits.map { view.text(it) })
        view.findViewById<View>(R.id.llp2).performClick()
        // Clicking place 2 selects it with its reward, 95 (50 at 1.9).
        assertEquals(mapOf(2 to 95), service.floatingGmContributionView!!.rewardsAdapter!!.selection)
        // The overlay is fetched again before the backgrounds are checked; only the picked place
        // is highlighted.
        view = overlay(service)
        assertTrue(view.findViewById<View>(R.id.llp2).background != null)
        assertTrue(view.findViewById<View>(R.id.llp1).background == null)

        // Same donators, more PF left for the level: the places to secure are computed again.
        treat(service, contribution(service, "330/650", Triple(1, "Alice", 200), Triple(2, "Carl", 30), Triple(null, "Pictou", 100)))
        // Moving from 630 to 650 leaves 20 more PF, and each figure grows by 20.
        assertEquals(listOf("+150", "+160", "+262", "+300", "--"), profits.map { overlay(service).text(it) })
    }

    @Test
    fun levelLabelWithoutDigitsLeavesTheLevelToTheNumberedOne() {
        val service = start()
        // A bare "Niveau" label at the top right is ignored, and the title keeps level 10.
        val frame = other(service, listOf(Line("Niveau", 480f, 10f)))
        repeat(2) { treat(service, frame) }
        assertEquals("L'Arche  Niveau 10", overlay(service).text(R.id.tvTitle))
    }

    @Test
    fun levelTunerReloadsTheRewards() {
        val service = start()
        val frame = other(service)
        repeat(2) { treat(service, frame) }
        assertEquals("190", overlay(service).text(R.id.tvRewardP1))
        // After the click, one more frame is treated before the overlay is read.
        ServiceHarness.overlays(service).firstNotNullOf { it.findViewById<View>(R.id.btnLevelPlus) }.performClick()
        treat(service, frame)
        val view = overlay(service)
        assertEquals("L'Arche  Niveau 11", view.text(R.id.tvTitle))
        assertEquals("209", view.text(R.id.tvRewardP1))
    }

    @Test
    fun arcSelectorStoresTheArcAndRecomputesTheRewards() {
        // arch_list adds arc 92.5 next to the default 90, shown as factors 1.900 and 1.925.
        val service = start("arch_list" to "92.5")
        val frame = other(service)
        repeat(2) { treat(service, frame) }
        val arcs = ServiceHarness.overlays(service).firstNotNullOf { it.findViewById<SegmentedButton>(R.id.segmentedArch) }
        assertEquals(listOf("1.900", "1.925"), (0 until arcs.childCount).map { (arcs.getChildAt(it) as TextView).text.toString() })
        arcs.getChildAt(1).performClick()
        assertEquals(92.5f, service.sharedPreferences.getFloat("SELECTED ARCH LEVEL", 0f))
        // 100 × 1.925 = 192.5, shown as 193.
        assertEquals("193", overlay(service).text(R.id.tvRewardP1))
    }

    @Test
    fun ownerToastShowsTheSnipeRecord() {
        val service = start()
        io { service.db!!.snipDao().insert(Snip(null, "Zoe", "A", "ARC", 10, 190, 120, 190, System.currentTimeMillis(), true)) }
        owner(service, "Zoe")
        // The toast depends on the saved row, so it is polled for up to 5 s. An owner with no row
        // gets a count of 0.
        assertTrue(ServiceHarness.waitUntil(5000) { ShadowToast.getTextOfLatestToast() == "Zoe snipé 1 fois" })
        owner(service, "Yan")
        assertTrue(ServiceHarness.waitUntil(5000) { ShadowToast.getTextOfLatestToast() == "Yan snipé 0 fois" })
    }
}
