/*
 * Draws a black rectangle anchored at the top-left of a blue view, whose measured size comes from
 * rectWidth and rectHeight rather than from the parent's constraints.
 */
package com.poc.foesnip.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

class RectangleMask(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var rectWidth = 140
    var rectHeight = 480
    var leftMargin = 0
    val rectangle: Rect
    private val paint: Paint

    init {
        // The rectangle takes its size from rectWidth and rectHeight only here, so assigning them
        // later does not resize it.
        rectangle = Rect(0, 0, rectWidth, rectHeight)
        paint = Paint()
        paint.color = Color.BLACK
    }

    override fun onDraw(canvas: Canvas) {
        // The blue fill goes first because it covers the whole canvas and would hide the rectangle
        // if drawn after it.
        canvas.drawColor(Color.BLUE)
        canvas.drawRect(rectangle, paint)
    }

    /**
     * The parent's width and height specs are ignored here.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.makeMeasureSpec(rectWidth, MeasureSpec.EXACTLY)
        val height = MeasureSpec.makeMeasureSpec(rectHeight, MeasureSpec.EXACTLY)
        setMeasuredDimension(width, height)
    }
}
