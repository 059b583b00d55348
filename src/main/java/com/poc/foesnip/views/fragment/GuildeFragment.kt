/*
 * Shows guild activity for each world of the selected player that has a guild. On each resume,
 * getGuildActivity reads that player's worlds from the database. updateSegmentedWorlds then fills
 * the world selector, records each world's guild id in worldToGuild and clicks the saved segment.
 * The segment listeners save the chosen position and call refreshGuildActivity. That method
 * scrapes the stats site's activity page with Jsoup on an IO thread, or reuses a still-valid
 * cached result, then fills the list shared with the adapter on the main thread. onCreateView must
 * run first, since the lateinit views are set there.
 */
package com.poc.foesnip.views.fragment

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.creageek.segmentedbutton.SegmentedButton
import com.poc.foesnip.MainActivity
import com.poc.foesnip.R
import com.poc.foesnip.ServerSettings
import com.poc.foesnip.adapter.GuildouAdapter
import com.poc.foesnip.adapter.ViewPagerFragment
import com.poc.foesnip.database.AppDatabase
import com.poc.foesnip.database.World
import com.poc.foesnip.model.DbScoreGuildActivity
import com.poc.foesnip.model.Guildou

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

import org.jsoup.Jsoup

class GuildeFragment : ViewPagerFragment() {

    lateinit var pbLoading: LottieAnimationView
    /**
     * Maps a world's segment label to its guild id, so the clicked segment text can be turned into
     * the guild to load.
     */
    var worldToGuild: HashMap<CharSequence, Long?> = hashMapOf()
    lateinit var mainActivity: MainActivity
    lateinit var sharedPreferences: SharedPreferences
    lateinit var segmentedWorld: SegmentedButton
    private var disposableActivity: Disposable? = null
    /**
     * Keyed by guild id and filled only when a scrape yields at least one member, so an empty page
     * is fetched again next time.
     */
    private val cache = HashMap<Long?, DbScoreGuildActivity>()
    var database: AppDatabase? = null
    /**
     * The adapter holds this same list instance, so refreshes clear and refill it in place and
     * then notify the adapter rather than replacing it.
     */
    val guildoux: MutableList<DbScoreGuildActivity.ActivityMember> = mutableListOf()
    lateinit var rvGuildoux: RecyclerView
    lateinit var layoutManager: LinearLayoutManager
    lateinit var guildouAdapter: GuildouAdapter

    fun updateSegmentedWorlds(worlds: List<World>) {
        val items = worlds.mapNotNull {
            if (it.guildId != null) {
                worldToGuild[it.world] = it.guildId
                it.world
            } else null
        }
        // Only worlds with a guild id become segments, and they are sorted by label.
        segmentedWorld.initWithItems { items.sorted() }

        // When no world has a guild, a single placeholder segment is shown, and the check
        // listeners ignore its text.
        if (segmentedWorld.childCount == 0) {
            segmentedWorld.initWithItems {
                listOf(context.getString(R.string.no_guild_for_user))
            }
        }
        // This also runs for the placeholder, but clicking it does nothing because its text is
        // filtered out.
        if (segmentedWorld.childCount != 0) {
            updateSegmentedWorld()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_guilde, container, false)

        mainActivity = activity as MainActivity
        sharedPreferences = mainActivity.getSharedPreferences("foePictou_SP", Context.MODE_PRIVATE)
        segmentedWorld = view.findViewById(R.id.segmentedWorld)
        pbLoading = view.findViewById(R.id.pbLoading)

        segmentedWorld
            .onSegmentChecked { radioButton ->
                if (radioButton.text != context.getString(R.string.no_guild_for_user)) {
                    saveFavoriteWorld(segmentedWorld.indexOfChild(radioButton))
                    refreshGuildActivity(radioButton.text)
                }
            }

        // Re-tapping the current world refreshes it the same way as a new selection.
        segmentedWorld
            .onSegmentRechecked { radioButton ->
                if (radioButton.text != context.getString(R.string.no_guild_for_user)) {
                    saveFavoriteWorld(segmentedWorld.indexOfChild(radioButton))
                    refreshGuildActivity(radioButton.text)
                }
            }

        database = AppDatabase.getInstance(mainActivity)

        rvGuildoux = view.findViewById(R.id.rvGuildActivity)
        layoutManager = LinearLayoutManager(mainActivity)
        layoutManager.orientation = RecyclerView.VERTICAL
        rvGuildoux.layoutManager = layoutManager
        guildouAdapter = GuildouAdapter(guildoux)
        rvGuildoux.adapter = guildouAdapter

        return view
    }

    /**
     * Stores the segment position, not the label; updateSegmentedWorld reads it back to restore
     * the selection.
     */
    fun saveFavoriteWorld(worldIndex: Int) {
        mainActivity
            .sharedPreferences
            ?.edit()
            ?.putInt(
                "LAST_SELECTED_WORLD_GUILD_INDEX",
                worldIndex
            )?.apply()
    }

    fun refreshGuildActivity(world: CharSequence) {
        pbLoading.visibility = View.VISIBLE
        rvGuildoux.visibility = View.GONE
        // Disposing the previous request stops a slower, earlier response for another world from
        // overwriting the newer one.
        disposableActivity?.dispose()
        disposableActivity = loadGuildActivityObservable(world)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                { activity ->
                    if (isAdded) {
                        pbLoading.visibility = View.GONE
                        rvGuildoux.visibility = View.VISIBLE
                        guildoux.clear()
                        guildoux.addAll(activity.guildoux)
                        this.guildouAdapter.notifyDataSetChanged()
                    }
                },
                { error ->
                    error.printStackTrace()
                    if (isAdded) {
                        pbLoading.visibility = View.GONE
                        Toast.makeText(mainActivity, getString(R.string.guild_activity_error), Toast.LENGTH_SHORT).show()
                    }
                }
            )
    }

    fun loadGuildActivityObservable(world: CharSequence): Observable<DbScoreGuildActivity> {
        return Observable.defer {
            // Reuse the cached activity while it is still valid
            if (cache[worldToGuild[world]]?.isNotValid() == false) {
                Observable.just(cache[worldToGuild[world]] as DbScoreGuildActivity)
            } else {
                Observable.fromCallable {
                    loadGuildActivityFromDbScore(world)
                }
            }
        }.subscribeOn(Schedulers.io())
    }

    fun loadGuildActivityFromDbScore(world: CharSequence): DbScoreGuildActivity {
        val result = DbScoreGuildActivity()
        if (worldToGuild.containsKey(world.toString())) {
            // The world's first letter becomes the numeric part of the path, for example FR plus
            // that index.
            val worldIndex = Guildou.getIndexFromWorldLetter(world.firstOrNull()!!)
            val guildId = worldToGuild[world]
            val url = "${ServerSettings.statsSite}/FR$worldIndex/Guild/$guildId/Activity"
            val doc = Jsoup.connect(url).get()
            val activityTable = doc.select("table.table.show-hide-table").first()
            activityTable?.run {
                // Jsoup's attr returns an empty string rather than null, so in practice only a
                // missing rank cell or player link causes a row to be skipped.
                for (row in select("tr")) {
                    val rank = row.selectFirst("td.show-hide-column")?.text()
                    val playerName = row.select("a[href^='/FR$worldIndex/Player/']").first()?.text()

                    val battleCount =
                        row.select("i[data-component='poins-battles-strip']").attr("data-battles")
                    val points =
                        row.select("i[data-component='poins-battles-strip']").attr("data-points")
                    val dataStartDate =
                        row.select("i[data-component='poins-battles-strip']")
                            .attr("data-startdate")

                    if (playerName != null && battleCount != null && points != null && dataStartDate != null && rank != null) {
                        result.guildoux.add(
                            DbScoreGuildActivity.ActivityMember(
                                rank.toInt(),
                                playerName,
                                dataStartDate,
                                battleCount,
                                points
                            )
                        )
                    }
                }
            }
            if (result.guildoux.isNotEmpty()) {
                cache[guildId!!] = result
            }
        }
        return result
    }

    override fun onResume() {
        super.onResume()
        // Worlds are re-read on every resume, so guild changes made elsewhere appear when the user
        // returns.
        getGuildActivity()
    }

    fun updateSegmentedWorld() {
        val lastSelectedWorldIndex = mainActivity.sharedPreferences?.getInt(
            "LAST_SELECTED_WORLD_GUILD_INDEX",
            0
        )
        // Fall back to the first world when the saved index is out of range
        val safeIndex = lastSelectedWorldIndex?.takeIf { it in 0..segmentedWorld.childCount - 1 } ?: 0
        // performClick checks the radio button and so fires the checked or rechecked listener,
        // which starts the load.
        segmentedWorld.getChildAt(
            safeIndex
        ).performClick()
    }

    fun getGuildActivity() {
        database?.let {
            it.playerDao()
                ?.getSelectedPlayerWithWorlds()
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(
                    {
                        updateSegmentedWorlds(it.worlds)
                    }
                )
        }
    }
}
