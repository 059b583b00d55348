package com.poc.foesnip.views.fragment

import android.content.Context
import android.widget.TextView
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.poc.foesnip.R

import java.text.NumberFormat
import java.util.Locale

class SnipMarkerView(context: Context, layoutResource: Int, entries: List<Entry>) :
    MarkerView(context, layoutResource) {
    private val tvContent: TextView = findViewById(R.id.tvMarker)

    /**
     * Grouping and decimal marks follow the device locale, read once per marker.
     */
    val numberFormat: NumberFormat = NumberFormat.getNumberInstance(Locale.getDefault())

    // Écouteur appelé chaque fois que le marqueur est rafraîchi avec une nouvelle entrée
    override fun refreshContent(e: Entry?, highlight: Highlight?) {
        // Affiche le label de la valeur sélectionnée
        e?.let {
            val formattedValue = numberFormat.format(it.y)
            // The entry's data is shown as the snipe count.
            val formattedText = "$formattedValue PF\nen ${it.data} snipes"
            tvContent.text = formattedText
        }

        // The base refresh runs after the text is set, so it sees the new content.
        super.refreshContent(e, highlight)
    }
}
