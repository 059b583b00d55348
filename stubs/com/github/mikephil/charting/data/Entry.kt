// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.Entry (the chart library is not
// on Maven Central): one point of a chart, with optional data of the caller's.
package com.github.mikephil.charting.data

open class Entry(var x: Float, var y: Float, var data: Any? = null)
