// Stand-in for MPAndroidChart's com.github.mikephil.charting.charts.LineChart (the chart library is
// not on Maven Central): a plain view drawing each data set as a line, the axes labelled through
// their formatters, and on touch the marker of the nearest entry.
package com.github.mikephil.charting.charts

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.highlight.Highlight
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class LineChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var data: LineData? = null
    val xAxis = XAxis()
    val axisLeft = YAxis()
    var marker: MarkerView? = null
    private var highlighted: Entry? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 11 * resources.displayMetrics.density
        strokeWidth = 2 * resources.displayMetrics.density
    }

    private val entries: List<Entry>
        get() = data?.dataSets?.flatMap { it.values }.orEmpty()

    private val left get() = paint.textSize * 4
    private val right get() = width - paint.textSize
    private val top get() = paint.textSize
    private val bottom get() = height - paint.textSize * 2
    private val minX get() = entries.minOf { it.x }
    private val maxX get() = max(entries.maxOf { it.x }, minX + 1)
    private val minY get() = min(0f, entries.minOf { it.y })
    private val maxY get() = max(entries.maxOf { it.y }, minY + 1)

    private fun px(x: Float) = left + (x - minX) / (maxX - minX) * (right - left)
    private fun py(y: Float) = bottom - (y - minY) / (maxY - minY) * (bottom - top)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // With no entries this draws nothing, where MPAndroidChart draws its no-data text ("No
        // chart data available." by default) when no data is set.
        if (entries.isEmpty()) return
        paint.color = Color.GRAY
        canvas.drawLine(left, top, left, bottom, paint)
        canvas.drawLine(left, bottom, right, bottom, paint)
        for (y in listOf(minY, (minY + maxY) / 2, maxY)) {
            canvas.drawText(axisLeft.getFormattedLabel(y), 0f, py(y), paint)
        }
        val xs = entries.map { it.x }.distinct().sorted()
        val step = max(1, xs.size / 5)
        for (i in xs.indices step step) {
            canvas.drawText(xAxis.getFormattedLabel(xs[i]), px(xs[i]) - paint.textSize, height.toFloat(), paint)
        }
        for (set in data!!.dataSets) {
            paint.color = set.color
            set.values.zipWithNext { a, b -> canvas.drawLine(px(a.x), py(a.y), px(b.x), py(b.y), paint) }
        }
        val marker = marker ?: return
        highlighted?.let {
            // Kept inside the view.
            val x = px(it.x).coerceIn(marker.width / 2f, max(marker.width / 2f, width - marker.width / 2f))
            marker.draw(canvas, x, max(py(it.y), marker.height.toFloat()))
        }
    }

    /**
     * Every touch action, moves included, highlights the entry nearest in x. MPAndroidChart by
     * default also pans on a drag and zooms on a pinch, and a second tap on the highlighted value
     * clears the highlight.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val (setIndex, nearest) = data?.dataSets.orEmpty()
            .flatMapIndexed { i, set -> set.values.map { i to it } }
            .minByOrNull { abs(px(it.second.x) - event.x) } ?: return false
        highlighted = nearest
        marker?.refreshContent(nearest, Highlight(nearest.x, nearest.y, setIndex))
        invalidate()
        return true
    }
}
