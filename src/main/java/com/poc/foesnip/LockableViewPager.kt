/*
 * Locking only refuses touch input, so a page change made from code, as the tabs make it, still
 * works.
 */
package com.poc.foesnip

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager whose swipe can be locked; the tabs still change the page.
 */
class LockableViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {
    var isLocked = false

    /**
     * Returning false while locked lets child views keep their touches and stops the pager from
     * starting a drag.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = !isLocked && super.onInterceptTouchEvent(ev)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean = !isLocked && super.onTouchEvent(ev)
}
