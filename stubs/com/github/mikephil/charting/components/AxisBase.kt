// Stand-in for MPAndroidChart's AxisBase, XAxis and YAxis (com.github.mikephil.charting.components;
// the chart library is not on Maven Central): an axis and the formatter of its labels.
package com.github.mikephil.charting.components

import com.github.mikephil.charting.formatter.ValueFormatter

abstract class AxisBase {
    var valueFormatter: ValueFormatter? = null

    /**
     * Takes the value itself, where MPAndroidChart's getFormattedLabel takes an index into the
     * axis entries.
     */
    fun getFormattedLabel(value: Float): String =
        valueFormatter?.getAxisLabel(value, this) ?: value.toInt().toString()
}

class XAxis : AxisBase()

class YAxis : AxisBase()
