/*
 * Renders fighters into grid cells and keeps, for as long as the adapter lives, which fighters
 * were tapped as thanked. A cell's progress comes from the reference that the service's screenshot
 * detector keeps under the fighter's key. Any toggle or clearThanks redraws every cell.
 */
package com.poc.foesnip

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.poc.foesnip.model.Fighter

/**
 * The analyser's log line: one "position name nego/fight" entry per fighter.
 */
fun List<Fighter>.toFighterRepresentation(): String =
    joinToString(", ") { "${it.position} ${it.name} ${it.nego}/${it.fight}" }

/**
 * Cells of the battlegrounds grid. A fighter with a locked reference also shows what it did since
 * the lock. A tap marks the fighter as thanked until the panel hides.
 */
class FightersAdapter(private val service: FloatingControlService, private val fighters: List<Fighter>) : BaseAdapter() {
    /**
     * Keys of thanked fighters. The set belongs to the adapter, not to the cells, so a recycled
     * view takes the colour of the fighter it now shows.
     */
    private val thanks = HashSet<String>()

    override fun getCount(): Int = fighters.size

    override fun getItem(position: Int): Fighter = fighters[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = (convertView ?: LayoutInflater.from(service).inflate(R.layout.item_grid_cell, parent, false)) as TextView
        val fighter = fighters[position]
        val key = fighter.trickedName() ?: ""
        var text = service.getString(R.string.fighter_cell, fighter.position, fighter.name, fighter.nego, fighter.fight)
        // Progress is the difference from the locked reference: nego 12 and fight 30 against a
        // reference of 10 and 25 give 2 and 5.
        service.screenshotDetector.lastReferenceForFighter[key]?.let {
            text += service.getString(R.string.fighter_progress, fighter.nego - it.nego, fighter.fight - it.fight)
        }
        view.text = text
        view.setBackgroundColor(if (key in thanks) Color.GREEN else Color.DKGRAY)
        view.setTextColor(if (key in thanks) Color.BLACK else Color.WHITE)
        // Set on every bind because a recycled view would otherwise keep the listener of the
        // fighter it showed before.
        view.setOnClickListener {
            if (!thanks.remove(key)) thanks.add(key)
            notifyDataSetChanged()
        }
        return view
    }

    fun clearThanks() {
        thanks.clear()
        notifyDataSetChanged()
    }
}
