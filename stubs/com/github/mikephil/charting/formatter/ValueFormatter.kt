// Stand-in for MPAndroidChart's com.github.mikephil.charting.formatter.ValueFormatter (the chart
// library is not on Maven Central): turns an axis value into its label.
package com.github.mikephil.charting.formatter

import com.github.mikephil.charting.components.AxisBase

abstract class ValueFormatter {
    /**
     * Truncates to an integer, where MPAndroidChart's default returns String.valueOf(value) with
     * its decimals.
     */
    open fun getAxisLabel(value: Float, axis: AxisBase?): String = value.toInt().toString()
}
