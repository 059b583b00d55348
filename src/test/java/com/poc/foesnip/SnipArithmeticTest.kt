/*
 * Checks the snipe arithmetic with no screen involved. Each case builds a FoeGmImageAnalyzer from
 * a contributor map and a progress text only, runs SnipComputer on it, and compares the estimated
 * place, PF to secure, user's share, PF still to put and warning with values traced by hand. The
 * last test gives SecuForOwnGmComputer a reward row and donators directly.
 */
package com.poc.foesnip

import com.poc.foesnip.computer.SecuForOwnGmComputer
import com.poc.foesnip.database.GM
import com.poc.foesnip.database.Reward
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
class SnipArithmeticTest {

    /** Contributors keyed as the analyser keys them: rank, 666 - rank for the user, 666 on his own monument. */
    private fun snip(progress: String, vararg contributors: Pair<Int, Int>): SnipComputer {
        // Mode 0 is Context.MODE_PRIVATE, the same file the other tests fill.
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("foePictou_SP", 0)
        // Only the contributor map is filled; every other argument is left empty or default.
        val analyzer = FoeGmImageAnalyzer(0, Array(6) { 0 }, arrayOf(GM.NONE), HashMap(), arrayOf(-1), arrayOf(""),
            arrayOf(""), hashMapOf(*contributors), HashMap(), prefs, null, null, AtomicBoolean())
        // The "done/total" text is read first, because snip() works from the PF it leaves: 450/550
        // leaves 100.
        analyzer.computeProgressAndRemaining(progress)
        return SnipComputer(analyzer).also { it.snip() }
    }

    @Test
    fun bestPlaceSkipsPlacesLostOnTheTieThatCompletesTheLevel() {
        // 100 PF remain: place 1 (300) is out of reach, place 2 (100) only ties when the level is
        // completed and the one already there keeps it; place 3 needs 75, as 50 + the 25 left ties.
        val shoot = snip("450/550", 1 to 300, 2 to 100, 3 to 50)
        assertEquals(3, shoot.estimatedPosition())
        assertEquals(75, shoot.totalToSecure())
        assertEquals("", shoot.buildWarning())
    }

    @Test
    fun whatTheUserAlreadyPutCounts() {
        // 100 are left. With T in all, the user has added T - 60, and the 40 behind may still add
        // 100 - (T - 60). T = 100 makes these equal, so 40 more are to be put.
        val shoot = snip("300/400", 1 to 200, 664 to 60, 3 to 40)
        assertEquals(2, shoot.estimatedPosition())
        assertEquals(100, shoot.totalToSecure())
        assertEquals(60, shoot.getUserAlreadySpent())
        assertEquals(40, shoot.computeResteAposer())
        // Already safe: nothing more to put, the total is what was put.
        val safe = snip("800/850", 1 to 400, 664 to 300, 3 to 100)
        assertEquals(2, safe.estimatedPosition())
        assertEquals(300, safe.totalToSecure())
        assertEquals(0, safe.computeResteAposer())
    }

    @Test
    fun warnsOfUnreadPlacesAndOfNothingToSecure() {
        assertEquals("Places non lues : 2", snip("120/1000", 1 to 100, 3 to 20).buildWarning())
        // With 50 left, no total within reach ties even place 5's 100, so the place and the total
        // are both 0.
        val none = snip("950/1000", 1 to 500, 2 to 400, 3 to 130, 4 to 120, 5 to 100)
        assertEquals(0, none.estimatedPosition())
        assertEquals(0, none.totalToSecure())
        assertEquals("Aucune place ne peut être sécurisée", none.buildWarning())
        // The user's own monument: no place for him, no warning.
        val own = snip("140/500", 666 to 40, 1 to 100)
        assertEquals(0, own.estimatedPosition())
        assertEquals("", own.buildWarning())
    }

    @Test
    fun ownMonumentSecuresHeldPlacesAndOpenPlacesAtTheArc() {
        // The last five values are the place rewards. At arc 90 (x1.9) they give 190, 95, 29 (28.5
        // rounded up), 10 and 0.
        val rewards = mutableListOf(Reward(0, 5, 11, 100, 50, 15, 5, 0))
        val donators = mutableListOf(Donator(200, 1, null), Donator(30, 2, null), Donator(100, 666, null))
        // 300 PF are left. P1: after 130 are put, Carl's 30 plus the 170 left equals Alice's 200.
        // P3: after 242 and the place's 29, only 29 remain for the empty place behind.
        val secu = SecuForOwnGmComputer(rewards, donators, 300, 90f).computeV3()
        // P1 held by 200 >= 190 (100 at 1.9): the next (30) must not pass with what remains.
        // P2..P4 open: 95, 29, 10 must stay ahead of the one pushed down. P5 gives nothing.
        assertEquals(mapOf(1 to 130, 2 to 140, 3 to 242, 4 to 280), secu)
        // With only 20 left, every place gives 0.
        assertEquals(mapOf(1 to 0, 2 to 0, 3 to 0, 4 to 0),
            SecuForOwnGmComputer(rewards, donators, 20, 90f).computeV3())
    }
}
