/*
 * Labels each axis position with the shortened date of the GainByDay at that index.
 */
package com.poc.foesnip.views.fragment

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.ValueFormatter
import com.poc.foesnip.database.GainByDay

class ShortDateAxisFormatter(private val data: List<GainByDay>) : ValueFormatter() {
    override fun getAxisLabel(value: Float, axis: AxisBase?): String {
        // Truncates the value to an index, so 2.7 reads data[2].
        return data[value.toInt()].shortenDate()
    }
}
