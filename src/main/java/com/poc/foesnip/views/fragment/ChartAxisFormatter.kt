/*
 * Formats chart axis labels with the supplied DecimalFormat, adding M or K suffixes for large
 * values.
 */
package com.poc.foesnip.views.fragment

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.ValueFormatter

import java.text.DecimalFormat

class ChartAxisFormatter(private val decimalFormat: DecimalFormat) : ValueFormatter() {
    override fun getAxisLabel(value: Float, axis: AxisBase?): String {
        return when {
            value >= 1000000 -> "${decimalFormat.format(value / 1000000)}M"
            // K starts at 100000, so 250000 becomes 250K, while 99999 prints whole.
            value >= 100000 -> "${decimalFormat.format(value / 1000)}K"
            else -> decimalFormat.format(value)
        }
    }
}
