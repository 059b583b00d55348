/*
 * Robolectric tests of the main activity and its data layer against a local StubServer. They cover
 * the who-am-I screen shown until a player id is stored, player search with one, several or no
 * matches, profile settings that are saved and broadcast, the stats charts, the guild tab and the
 * player repository. Each test gets a new database singleton and a new stub server, whose port
 * reaches the app through the foesnip.server and foesnip.stats system properties, cleared again
 * afterwards. Tests seed preferences and the database before start builds the activity. Assertions
 * then poll with waitUntil, because network and database replies arrive from background threads.
 */
package com.poc.foesnip

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.github.mikephil.charting.charts.LineChart
import com.google.android.material.tabs.TabLayout
import com.poc.foesnip.ServiceHarness.waitUntil
import com.poc.foesnip.database.AppDatabase
import com.poc.foesnip.database.Player
import com.poc.foesnip.database.PlayerWithWorlds
import com.poc.foesnip.database.Ressource
import com.poc.foesnip.database.Snip
import com.poc.foesnip.database.World
import com.poc.foesnip.repository.PlayerRepository
import com.poc.foesnip.views.fragment.GuildeFragment
import com.poc.foesnip.views.fragment.ProfilFragment
import com.poc.foesnip.views.fragment.WhoAmIFragment
import io.reactivex.rxjava3.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import server.StubServer

@RunWith(RobolectricTestRunner::class)
class MainJobsTest {
    private lateinit var server: StubServer
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same preferences file that ServiceHarness writes and the app reads.
     */
    private val prefs = app.getSharedPreferences("foePictou_SP", Context.MODE_PRIVATE)
    /**
     * A getter rather than a stored value, so after setUp clears the singleton each access returns
     * the instance built for the current test.
     */
    private val db get() = AppDatabase.getInstance(app)!!

    @Before
    fun setUp() {
        // A new database for each test: the singleton would keep the previous test's rows.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        // Started on port 0, with the port actually bound read back through port() to build the
        // local URLs.
        server = StubServer.start(0)
        System.setProperty("foesnip.server", "http://127.0.0.1:${server.port()}")
        System.setProperty("foesnip.stats", "http://127.0.0.1:${server.port()}")
    }

    @After
    fun tearDown() {
        // System properties are shared by the whole JVM, so they are cleared before the next test
        // sets its own.
        System.clearProperty("foesnip.server")
        System.clearProperty("foesnip.stats")
        server.stop()
    }

    /**
     * The never-true condition just idles the main looper for 100 ms, so start-up posts and early
     * background replies are processed before the test continues.
     */
    private fun start(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { waitUntil(100) { false } }

    /**
     * Fills the search field and clicks the button, the same path a user takes.
     */
    private fun search(activity: MainActivity, name: String) {
        activity.findViewById<EditText>(R.id.edPlayerSearch).setText(name)
        activity.findViewById<View>(R.id.btnSearchPlayer).performClick()
    }

    /**
     * Saves through the repository on the io scheduler and blocks until it returns the stored
     * player with its worlds.
     */
    private fun choose(player: PlayerWithWorlds) =
        PlayerRepository(db.playerDao(), db.worldDao()).insertOrUpdate(player).subscribeOn(Schedulers.io()).blockingGet()

    /**
     * Returns the first column of the first row, so it suits COUNT queries, which always yield
     * exactly one row.
     */
    private fun count(sql: String) =
        db.openHelper.readableDatabase.query(sql).use { it.moveToFirst(); it.getInt(0) }

    @Test
    fun openShowsWhoAmIUntilAPlayerIsChosenThenTheTabsOnStats() {
        val first = start()
        // With no player id stored, the container holds WhoAmIFragment and the tabs stay hidden.
        assertTrue(first.supportFragmentManager.findFragmentById(R.id.container) is WhoAmIFragment)
        assertEquals(View.GONE, first.findViewById<View>(R.id.tab_layout).visibility)

        prefs.edit().putLong("playerId", 1001).commit()
        val activity = start()
        // With a player id, the container stays empty and the three tabs appear with Stats, at
        // position 1, selected; start-up also requests the version path from the server.
        assertNull(activity.supportFragmentManager.findFragmentById(R.id.container))
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf("Profil", "Stats", "Guilde"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(1, tabs.selectedTabPosition)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.buttonLayout).visibility)
        assertTrue(waitUntil(5000) { server.requests().any { it.path() == "/FOESNIP/version" } })
    }

    @Test
    fun findMeSelectsThePlayerFoundOnTwoWorlds() {
        val activity = start()
        search(activity, "Pictoufan")
        // A single match is chosen without a list: its id, nickname and worlds "AC" go to
        // preferences and to the profile field.
        assertTrue(waitUntil { prefs.getLong("playerId", -1) == 1001L })
        assertEquals("Pictoufan", activity.profilFragment.edNickname!!.text.toString())
        assertEquals("AC", prefs.getString("worlds", null))
        assertEquals("Pictoufan", prefs.getString("nickname", null))
        val stored = db.playerDao().getSelectedPlayerWithWorlds().subscribeOn(Schedulers.io()).blockingGet()!!
        // Maps each stored world to its guild id: A has guild 501 and C has none.
        assertEquals(mapOf("A" to 501L, "C" to null), stored.worlds.associate { it.world to it.guildId })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tab_layout).visibility)
    }

    @Test
    fun findMeListsSeveralPlayersAndATapSelectsOne() {
        val activity = start()
        search(activity, "Dupont")
        val list = activity.findViewById<RecyclerView>(R.id.rvFoundPlayers)
        assertTrue(waitUntil { list.visibility == View.VISIBLE && list.adapter?.itemCount == 2 })
        // View holders exist only after layout, so the list is measured and laid out at 480x800
        // before the second row is read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        val second = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("B", second.findViewById<TextView>(R.id.tvPlayerWorlds).text.toString())
        second.performClick()
        assertTrue(waitUntil { prefs.getLong("playerId", -1) == 2002L })
        assertEquals("B", prefs.getString("worlds", null))
    }

    @Test
    fun findMeReportsNoPlayerThenFailedWorlds() {
        val activity = start()
        search(activity, "Personne")
        // A search with no match shows the no-player toast.
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.no_player_found) })
        // With the server stopped, the next search fails on the worlds step, shows its error toast
        // and stores no player id, leaving the -1 default.
        server.stop()
        search(activity, "Pictoufan")
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.error_processing_worlds) })
        assertEquals(-1L, prefs.getLong("playerId", -1))
    }

    @Test
    fun profileSavesEachSettingAndTellsTheService() {
        prefs.edit().putLong("playerId", 1001).commit()
        val activity = start()
        val actions = mutableListOf<String>()
        // Records the action of every broadcast the profile sends for the three actions listened
        // to.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { actions.add(intent.action!!) }
        }, IntentFilter("REFRESH_WORLDS_LABEL").apply { addAction("REFRESH_ARCHES_LABEL"); addAction("OPTION_CHANGED") })
        val profil = activity.profilFragment
        profil.edNickname!!.setText("Pictoufan")
        profil.edNicknameFor19!!.setText("Pictou")
        profil.edWorlds!!.setText("AC")
        profil.requireView().findViewById<EditText>(R.id.edArchList).setText("92.5/91")
        profil.requireView().findViewById<SwitchCompat>(R.id.swTreso).performClick()
        profil.requireView().findViewById<SwitchCompat>(R.id.swIq).performClick()
        // Idles for 100 ms so the edits and switch clicks are saved and broadcast before the
        // checks.
        waitUntil(100) { false }
        assertEquals("Pictoufan", prefs.getString("nickname", null))
        assertEquals("AC", prefs.getString("worlds", null))
        assertEquals("92.5/91", prefs.getString("arch_list", null))
        assertTrue(prefs.getBoolean(ProfilFragment.OPTION_TRESO, false))
        // The IQ click stores false; it is read with a default of true, so a missing key would
        // fail the check too.
        assertFalse(prefs.getBoolean(ProfilFragment.OPTION_IQ, true))
        // One broadcast for the worlds edit, one for the arch list and one OPTION_CHANGED per
        // switch; the nickname edits send none of these three actions.
        assertEquals(listOf("REFRESH_WORLDS_LABEL", "REFRESH_ARCHES_LABEL", "OPTION_CHANGED", "OPTION_CHANGED"), actions)
    }

    @Test
    fun statsShowTheLast30DaysAndTheGoodsNotLogged() {
        prefs.edit().putLong("playerId", 1001).putString("SELECTED WORLD", "A").commit()
        val now = System.currentTimeMillis()
        // The snip DAO call is not an Rx call, so io runs it on the io scheduler and waits for it.
        io { db.snipDao().insert(
            Snip(null, "Bob", "A", "Arche", 10, 150, 100, 150, now, true),
            Snip(null, "Ann", "A", "Arche", 11, 80, 50, 80, now, true),
            Snip(null, "Old", "A", "Arche", 12, 90, 40, 90, now - 40 * 86400000L, true)) }
        // For world A, Bois is logged twice, 1200 then 1500, and Vin once; Marbre is logged only
        // for world B.
        db.ressourceDao().insertRessources(listOf(Ressource(null, "A", "Bois", 1200, now - 1000, 1),
            Ressource(null, "A", "Bois", 1500, now, 1), Ressource(null, "A", "Vin", 300, now, 1),
            Ressource(null, "B", "Marbre", 9, now, 1))).subscribeOn(Schedulers.io()).blockingAwait()
        val stats = start().getStatFragment().requireView()
        // The snip from 40 days back falls outside the 30-day window, leaving a count of 2.
        assertTrue(waitUntil { stats.findViewById<TextView>(R.id.tvMonthSnipCount).text.toString() == "Snipes sur 30 jours : 2" })
        assertEquals("Profit sur 30 jours : 150 PF", stats.findViewById<TextView>(R.id.tvMonthProfit).text.toString())
        val gain = stats.findViewById<LineChart>(R.id.chartGainByDay)
        val treso = stats.findViewById<LineChart>(R.id.chartTreso)
        assertTrue(waitUntil { gain.data != null && treso.data != null })
        val days = gain.data!!.dataSets[0].values
        // One point per day over 30 days, with the oldest day empty at 0.
        assertEquals(30, days.size)
        // The last day sums 150 + 80 = 230 from the two recent snips and carries the snip count 2
        // as its data.
        assertEquals(listOf(230f, 2), listOf(days.last().y, days.last().data))
        assertEquals(0f, days.first().y)
        // The treasury total takes only the latest Bois value: 1500 + 300 from Vin gives 1800, and
        // the earlier 1200 is not counted.
        assertEquals(listOf(1800f), treso.data!!.dataSets[0].values.map { it.y })
        val unfound = stats.findViewById<TextView>(R.id.tvUnfoundTreso).text.toString()
        // Marbre was logged only for world B, so it stays unfound for A, while Bois and Vin count
        // as found.
        assertTrue(unfound.contains("Marbre") && !unfound.contains("Bois") && !unfound.contains("Vin"))
    }

    @Test
    fun guildTabListsTheActivityOfTheChosenWorld() {
        prefs.edit().putLong("playerId", 1001).commit()
        // World A has guild 501 and world C has none.
        choose(PlayerWithWorlds(Player(1001, "Pictoufan"), listOf(World(null, 1001, "A", 501), World(null, 1001, "C", null))))
        val activity = start()
        // Page 2 of the pager is the Guilde tab.
        activity.findViewById<ViewPager>(R.id.optionViewPager).currentItem = 2
        val guild = activity.supportFragmentManager.fragments.filterIsInstance<GuildeFragment>().single()
        assertTrue(waitUntil { guild.guildoux.size == 3 })
        // Only A, the world with a guild id, is offered in the world selector.
        assertEquals(listOf("A"), (0 until guild.segmentedWorld.childCount).map { (guild.segmentedWorld.getChildAt(it) as TextView).text.toString() })
        assertEquals(listOf(1, "Dupont", "412", "15230"), guild.guildoux[0].let { listOf(it.rank, it.playerName, it.battleCount, it.points) })
        assertEquals(3, guild.rvGuildoux.adapter!!.itemCount)
    }

    @Test
    fun guildTabEndsTheLoadingWhenTheActivityCannotBeRead() {
        prefs.edit().putLong("playerId", 1001).commit()
        // With this guild id the activity cannot be read: the error toast appears and the loading
        // bar is hidden.
        choose(PlayerWithWorlds(Player(1001, "Pictoufan"), listOf(World(null, 1001, "A", 999))))
        val activity = start()
        activity.findViewById<ViewPager>(R.id.optionViewPager).currentItem = 2
        val guild = activity.supportFragmentManager.fragments.filterIsInstance<GuildeFragment>().single()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.guild_activity_error) })
        assertEquals(View.GONE, guild.pbLoading.visibility)
    }

    @Test
    fun choosingAPlayerMakesItTheOnlySelectedAndReplacesItsWorlds() {
        choose(PlayerWithWorlds(Player(1, "Ann"), listOf(World(null, 1, "A", 5), World(null, 1, "B", null))))
        choose(PlayerWithWorlds(Player(2, "Bob"), listOf(World(null, 2, "C", null))))
        // Choosing the first player again replaces its worlds A and B with D and makes it the only
        // selected player; the world table keeps D plus the second player's C, two rows.
        val again = choose(PlayerWithWorlds(Player(1, "Ann"), listOf(World(null, 1, "D", null))))
        assertEquals(listOf("D"), again.worlds.map { it.world })
        assertEquals(1, count("SELECT COUNT(*) FROM player WHERE selected = 1"))
        assertEquals(2, count("SELECT COUNT(*) FROM world"))
    }

    @Test
    fun newDatabaseHoldsEveryShippedRewardRow() {
        // Non-blank lines of the shipped CSV minus the header line, compared with the rows in a
        // newly created reward table.
        val rows = app.assets.open("rewards.csv").bufferedReader().readLines().count { it.isNotBlank() } - 1
        assertEquals(rows, count("SELECT COUNT(*) FROM reward"))
        val reward = db.rewardDao().findWithRewardIdAndLevel(1, 4).subscribeOn(Schedulers.io()).blockingGet()!!
        assertEquals(listOf(15, 10, 5, 0, 0), listOf(reward.p1, reward.p2, reward.p3, reward.p4, reward.p5))
    }

    /**
     * Runs a plain DAO call on the io scheduler and blocks until it completes.
     */
    private fun io(action: () -> Unit) =
        io.reactivex.rxjava3.core.Completable.fromAction(action).subscribeOn(Schedulers.io()).blockingAwait()
}
