// Stand-in for MPAndroidChart's LineData and LineDataSet (com.github.mikephil.charting.data; the
// chart library is not on Maven Central): the lines a LineChart draws.
package com.github.mikephil.charting.data

import android.graphics.Color

class LineDataSet(val values: List<Entry>, val label: String) {
    var color: Int = Color.rgb(0x62, 0x00, 0xEE)

    val entryCount: Int
        get() = values.size
}

class LineData(vararg dataSets: LineDataSet) {
    val dataSets: List<LineDataSet> = dataSets.toList()
}
