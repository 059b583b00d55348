/*
 * Each map entry becomes one row, and a tap hands that entry's whole account list to the listener.
 */
package com.poc.foesnip.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.poc.foesnip.R
import com.poc.foesnip.model.Guildou
import com.poc.foesnip.views.fragment.IOnPlayerSelected

/**
 * One row per player found, with the worlds it plays on; a tap selects it.
 */
class FoundPlayersAdapter(
    private val players: Map<Long, List<Guildou>>,
    private val listener: IOnPlayerSelected
) : RecyclerView.Adapter<FoundPlayersAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvPlayerName)
        val tvWorlds: TextView = view.findViewById(R.id.tvPlayerWorlds)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_found_player, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Rows follow the map's iteration order, and elementAt walks the values up to the position
        // on every bind.
        val accounts = players.values.elementAt(position)
        // Every list must hold at least one account, because the first one gives the row's name.
        holder.tvName.text = accounts.first().name
        // Accounts without a world are left out and the rest are sorted and space-separated, so
        // worlds b, null and a show as "a b".
        holder.tvWorlds.text = accounts.mapNotNull { it.world }.sorted().joinToString(" ")
        holder.itemView.setOnClickListener { listener.onSelected(accounts) }
    }

    override fun getItemCount(): Int = players.size
}
