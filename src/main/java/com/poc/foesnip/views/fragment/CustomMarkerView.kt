/*
 * Sets the chart marker's text to the change in y from the entry just before the highlighted one,
 * finding that predecessor in a copy of the entry list taken at construction.
 */
package com.poc.foesnip.views.fragment

import android.content.Context
import android.widget.TextView
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.poc.foesnip.R
import java.text.DecimalFormat

class CustomMarkerView(
    context: Context,
    layoutResource: Int, entries: List<Entry>
) :
    MarkerView(context, layoutResource) {
    override fun refreshContent(e: Entry?, highlight: Highlight?) {
        if (e != null) {
            var previousEntry: Entry? = null

            val currentIndex = entries.indexOf(e)

            // An index of 0, or -1 when the entry is not in the list, leaves no predecessor, so
            // the raw y is shown: y 5 gives 5.
            if (currentIndex > 0) {
                previousEntry = entries[currentIndex - 1]
            }

            // Show the difference to the previous entry's value
            val valueToSubtract = previousEntry?.y ?: 0f
            tvContent.text = decimalFormat.format(e.y - valueToSubtract).toString()
        }
        super.refreshContent(e, highlight)
    }

    private val tvContent: TextView = findViewById(R.id.tvMarker)
    private val decimalFormat = DecimalFormat("0.#")

    private val entries = ArrayList(entries)
}
