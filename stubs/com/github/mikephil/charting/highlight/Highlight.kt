// Stand-in for MPAndroidChart's com.github.mikephil.charting.highlight.Highlight (the chart library
// is not on Maven Central): the touched point of a chart.
package com.github.mikephil.charting.highlight

class Highlight(val x: Float, val y: Float, val dataSetIndex: Int)
