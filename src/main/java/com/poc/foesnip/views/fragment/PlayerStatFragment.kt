package com.poc.foesnip.views.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.poc.foesnip.MainActivity
import com.poc.foesnip.R
import com.poc.foesnip.database.AppDatabase
import com.poc.foesnip.database.GainByDay
import com.poc.foesnip.database.Ressource
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The last 30 days of snipes (profit, count, gain per day) and the treasury of the selected world.
 */
class PlayerStatFragment : Fragment() {
    private lateinit var tvMonthProfit: TextView
    private lateinit var tvMonthSnipCount: TextView
    private lateinit var chartGainByDay: LineChart
    private lateinit var chartTreso: LineChart
    private lateinit var tvUnfoundTreso: TextView
    private val disposables = CompositeDisposable()

    /**
     * UTC days, like the date() of SnipDao's query.
     */
    private val dayFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    companion object {
        const val DAYS_RENDERED = 30
        const val DAY = 24 * 60 * 60 * 1000L
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_player_stat, container, false)
        tvMonthProfit = view.findViewById(R.id.tvMonthProfit)
        tvMonthSnipCount = view.findViewById(R.id.tvMonthSnipCount)
        chartGainByDay = view.findViewById(R.id.chartGainByDay)
        chartTreso = view.findViewById(R.id.chartTreso)
        tvUnfoundTreso = view.findViewById(R.id.tvUnfoundTreso)
        return view
    }

    override fun onResume() {
        super.onResume()
        loadStats()
    }

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    fun userChanged() {
        if (view != null) {
            loadStats()
        }
    }

    private fun loadStats() {
        disposables.clear()
        val db = AppDatabase.getInstance(requireContext()) ?: return
        val now = System.currentTimeMillis()
        val since = now - DAYS_RENDERED * DAY
        tvMonthProfit.text = getString(R.string.month_profit, 0)
        tvMonthSnipCount.text = getString(R.string.month_snip_count, 0)
        disposables.add(db.snipDao().getProfitSince(since)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ tvMonthProfit.text = getString(R.string.month_profit, it) }, MonthProfitErrorHandler))
        disposables.add(db.snipDao().countAllSince(since)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ tvMonthSnipCount.text = getString(R.string.month_snip_count, it) }, MonthSnipErrorHandler))

        val dateList = (DAYS_RENDERED - 1 downTo 0).map { dayFormat.format(Date(now - it * DAY)) }
        disposables.add(Flowable.combineLatest(
            db.snipDao().getGainAndSnipeByDayForLast30Days(since),
            Flowable.fromIterable(dateList).map(DefaultDataMapper).toList().toFlowable(),
            SnipDataMerger(DAYS_RENDERED, dateList)
        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ showGainChart(it) }, ErrorLogConsumer))

        val world = selectedWorld()
        disposables.add(db.ressourceDao().getLast21Days(now - 21 * DAY)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ showTresoChart(it.filter { ressource -> ressource.world == world }) }, TresoChartErrorHandler))
        disposables.add(db.ressourceDao().getLoggedForLast24h(world, now - DAY)
            .map { Ressource.unfoundRessources(it) }
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ unfound ->
                tvUnfoundTreso.text = getString(R.string.unfound_treso, unfound.joinToString(", ") { it.name })
            }, UnfoundTresoErrorHandler))
    }

    /**
     * The world chosen in the helper, else the first world of the current player.
     */
    private fun selectedWorld(): String {
        val mainActivity = activity as MainActivity
        return mainActivity.sharedPreferences.getString("SELECTED WORLD", null)
            ?: mainActivity.sessionManager.playerWithWorlds?.worlds?.toInitial()?.firstOrNull()
            ?: "-"
    }

    private fun showGainChart(days: List<GainByDay>) {
        val entries = days.mapIndexed { i, day -> Entry(i.toFloat(), day.totalGain19.toFloat(), day.snipe) }
        chartGainByDay.data = LineData(LineDataSet(entries, getString(R.string.gain_by_day)))
        chartGainByDay.xAxis.valueFormatter = ShortDateAxisFormatter(days)
        chartGainByDay.marker = SnipMarkerView(requireContext(), R.layout.layout_marker, entries)
        chartGainByDay.invalidate()
    }

    /**
     * A day's stock is the sum of the last quantity logged that day for each good.
     */
    private fun showTresoChart(ressources: List<Ressource>) {
        val entries = ressources.groupBy { dayFormat.format(Date(it.at)) }.toSortedMap().values
            .mapIndexed { i, logs ->
                val stock = logs.groupBy { it.name }.values.sumOf { good -> good.maxBy { it.at }.quantity }
                Entry(i.toFloat(), stock.toFloat())
            }
        chartTreso.data = LineData(LineDataSet(entries, getString(R.string.treso_chart)))
        chartTreso.axisLeft.valueFormatter = ChartAxisFormatter(DecimalFormat("0.#"))
        chartTreso.marker = CustomMarkerView(requireContext(), R.layout.layout_marker, entries)
        chartTreso.invalidate()
    }
}
