/*
 * Shows a small floating text toggle that opens and closes the incursion overlay. A click flips
 * its label between "X" (open, calls display) and the iq string (closed, calls hide). The label
 * itself is the open state that redefineVisibility and close read back. Whether the toggle shows
 * at all follows the OPTION_IQ preference, which defaults to true.
 */
package com.poc.foesnip.floatingViews

import android.app.Service
import android.graphics.PixelFormat
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import com.poc.foesnip.FloatingControlService
import com.poc.foesnip.R
import com.poc.foesnip.views.fragment.ProfilFragment

class FloatingIncursionOpenerView(private val service: FloatingControlService) : FloatingView(service) {
    private var floatingView: TextView? = null

    override fun onStart() {
        // Inflation guard, so the toggle is created and added once.
        if (floatingView == null) {
            floatingView = (service.getSystemService(Service.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.floating_incursion_opener,
                null) as TextView?

            floatingView?.setOnClickListener { view ->
                with(view as TextView) {
                    // Any label other than "X", including the initial one, means closed.
                    if (text != "X") {
                        text = "X"
                        service.floatingIncursion?.display()
                    } else {
                        text = service.getString(R.string.iq)
                        service.floatingIncursion?.hide()
                    }
                }
            }

            // Visible unless the user has turned the OPTION_IQ setting off.
            floatingView?.visibility = if (service.sharedPreferences.getBoolean(ProfilFragment.OPTION_IQ, true)) View.VISIBLE else View.GONE

            add(floatingView)
        }
    }

    override fun initView() {}

    fun setVisibility(visibility: Int) {
        floatingView?.setVisibility(visibility)
    }

    override fun addView() {
        var params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, // Width
            WindowManager.LayoutParams.WRAP_CONTENT, // Height
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_PHONE else WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.
            FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
        params.gravity = Gravity.END or Gravity.TOP
        params.x = 0
        // Top end corner, a tenth of the way down, e.g. y = 240 on a 2400 px tall screen.
        params.y = service.screenHeight/10
        super.addView(floatingView, params)
    }

    fun redefineVisibility() {
        floatingView?.visibility = if (service.sharedPreferences.getBoolean(ProfilFragment.OPTION_IQ, true)) View.VISIBLE else View.GONE
        // Turning the option off hides an open overlay while the label stays "X", so turning it
        // back on reopens the overlay.
        if (floatingView?.text == "X" && floatingView?.visibility == View.VISIBLE) {
            service.floatingIncursion?.display()
        } else {
            service.floatingIncursion?.hide()
        }
    }

    fun close() {
        if (floatingView?.text == "X") {
            // performClick goes through the click listener, so the label reset and hide happen
            // together.
            floatingView?.performClick()
        }
    }
}
