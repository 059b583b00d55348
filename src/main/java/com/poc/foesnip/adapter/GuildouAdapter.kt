/*
 * Binds the guild activity members, in the order of the given list, to the four text views of
 * row_guildou. The adapter never changes or reorders that list.
 */
package com.poc.foesnip.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.poc.foesnip.R
import com.poc.foesnip.model.DbScoreGuildActivity

/**
 * One row per guild member: rank, name, battles and points.
 */
class GuildouAdapter(private val members: List<DbScoreGuildActivity.ActivityMember>) :
    RecyclerView.Adapter<GuildouAdapter.ViewHolder>() {

    /**
     * The four views are looked up once per inflated row and reused on every rebind.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvRank: TextView = view.findViewById(R.id.tvRank)
        val tvName: TextView = view.findViewById(R.id.tvName)
        val tvBattles: TextView = view.findViewById(R.id.tvBattles)
        val tvPoints: TextView = view.findViewById(R.id.tvPoints)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_guildou, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val member = members[position]
        // Only the rank is converted. Battles and points are set exactly as the member holds them.
        holder.tvRank.text = member.rank.toString()
        holder.tvName.text = member.playerName
        holder.tvBattles.text = member.battleCount
        holder.tvPoints.text = member.points
    }

    override fun getItemCount(): Int = members.size
}
