/*
 * Draws a town's quests as toggleable grid cells. The done flag lives on the Quest objects
 * themselves, so the list shows every toggle. A tap saves through the current town, redraws and
 * refreshes the map. scrollToDoneQuest moves a grid to the same progress.
 */
package com.poc.foesnip.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.poc.foesnip.FloatingControlService
import com.poc.foesnip.R
import com.poc.foesnip.events.EraTown
import com.poc.foesnip.floatingViews.FloatingIncursion
import com.poc.foesnip.model.Quest

/**
 * One cell per step, done ones in green. A tap toggles the step, keeps it in the town's progress
 * and, for a quantum incursion, moves the map to the plan reached.
 */
class IncursionQuestAdapter(private val service: FloatingControlService, private val quests: List<Quest>, private val floatingIncursion: FloatingIncursion?) : BaseAdapter() {
    /**
     * Stays null until setCurrentTown is called, and taps before that toggle steps without calling
     * save.
     */
    private var currentTown: EraTown? = null

    fun setCurrentTown(town: EraTown) {
        currentTown = town
    }

    override fun getCount(): Int = quests.size

    override fun getItem(position: Int): Quest = quests[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = (convertView ?: LayoutInflater.from(service).inflate(R.layout.item_grid_cell, parent, false)) as TextView
        val quest = quests[position]
        view.text = quest.text
        view.setBackgroundColor(if (quest.done) Color.GREEN else Color.DKGRAY)
        view.setTextColor(if (quest.done) Color.BLACK else Color.WHITE)
        // Set on every bind, so a recycled cell toggles the quest it now shows.
        view.setOnClickListener {
            quest.done = !quest.done
            currentTown?.save(service.sharedPreferences)
            notifyDataSetChanged()
            onQuestClicked()
        }
        return view
    }

    /**
     * Brings the last done step into view, the first step when none is done.
     */
    fun scrollToDoneQuest(grid: GridView?) {
        // indexOfLast gives -1 when nothing is done, and maxOf turns that into 0. With steps 0, 1
        // and 3 done, the grid goes to 3.
        grid?.setSelection(maxOf(0, quests.indexOfLast { it.done }))
    }

    /**
     * Shows the plan of the last done plan step, or the first plan while none is done.
     */
    fun onQuestClicked() {
        // plan holds a drawable resource and 0 means the step has none. With plans on steps 2 and
        // 5 and steps 0 to 3 done, step 2's plan is shown. When there is no plan step at all,
        // nothing happens.
        val planQuest = quests.lastOrNull { it.done && it.plan != 0 } ?: quests.firstOrNull { it.plan != 0 } ?: return
        ContextCompat.getDrawable(service, planQuest.plan)?.let { floatingIncursion?.updateMap(it) }
    }
}
