// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.MarkerView (the chart
// library is not on Maven Central): the given layout, refreshed for the touched entry and drawn
// above it.
package com.github.mikephil.charting.components

import android.content.Context
import android.graphics.Canvas
import android.view.LayoutInflater
import android.widget.RelativeLayout
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight

open class MarkerView(context: Context, layoutResource: Int) : RelativeLayout(context) {
    init {
        LayoutInflater.from(context).inflate(layoutResource, this, true)
    }

    open fun refreshContent(e: Entry?, highlight: Highlight?) {
        val unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        measure(unspecified, unspecified)
        layout(0, 0, measuredWidth, measuredHeight)
    }

    /** Draws the marker centred above (posX, posY). */
    open fun draw(canvas: Canvas, posX: Float, posY: Float) {
        val saved = canvas.save()
        // Centred above the point, where MPAndroidChart translates by getOffsetForDrawingAtPoint,
        // which is zero by default and puts the marker's top-left corner on the point.
        canvas.translate(posX - width / 2f, posY - height)
        draw(canvas)
        canvas.restoreToCount(saved)
    }
}
