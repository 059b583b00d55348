package com.poc.foesnip.floatingViews

import android.view.View
import android.view.ViewGroup
import com.poc.foesnip.FloatingControlService

/**
 * Base of every overlay of the service: it keeps the views a subclass inflates and adds them to,
 * or removes them from, the service's WindowManager with the params each subclass builds.
 */
abstract class FloatingView(private val service: FloatingControlService) {
    private val views: MutableList<View> = mutableListOf()

    abstract fun onStart()

    abstract fun initView()

    abstract fun addView()

    fun add(vararg newViews: View?) {
        newViews.filterNotNull().forEach { views.add(it) }
    }

    fun addView(view: View?, params: ViewGroup.LayoutParams) {
        if (view != null && view.parent == null) {
            service.windowManager?.addView(view, params)
        }
    }

    fun removeView() {
        for (view in views) {
            if (view.parent != null) {
                service.windowManager?.removeView(view)
            }
        }
    }

    fun removeFloatingControl() {
        removeView()
    }
}
