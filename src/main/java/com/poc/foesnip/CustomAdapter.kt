/*
 * Shows the Donator list as white text rows. Each row's label is chosen in onBindViewHolder from
 * the donator's position key, and update must be called whenever the list's content changes.
 */
package com.poc.foesnip

import android.graphics.Color
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Lists the donators of the monument shown, one cell each: the place and the PF, the user's own row
 * marked "Moi" (e.g. "1. 40", "3. Moi 60").
 */
class CustomAdapter(private val donators: List<Donator>) : RecyclerView.Adapter<CustomAdapter.ViewHolder>() {

    class ViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    /**
     * The adapter keeps the list it was built with and cannot see changes to it, so every row is
     * rebound.
     */
    fun update() {
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val textView = TextView(parent.context)
        textView.setTextColor(Color.WHITE)
        textView.setPadding(8, 2, 8, 2)
        return ViewHolder(textView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val donator = donators[position]
        // Key 663 is the user's row at rank 666 - 663 = 3, shown as "3. Moi". Key 666 has no rank
        // to show.
        val place = when {
            donator.position == 666 -> "Moi"
            donator.position > 500 -> "${666 - donator.position}. Moi"
            donator.position == 0 -> "-"
            else -> "${donator.position}."
        }
        holder.textView.text = "$place ${donator.pfAmount}"
    }

    override fun getItemCount() = donators.size
}
