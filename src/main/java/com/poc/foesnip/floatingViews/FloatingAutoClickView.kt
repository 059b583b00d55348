/*
 * Puts a small text overlay in the top-end corner that toggles the service's auto fight and shows
 * its state, green for on and red for off. It starts hidden unless this app's accessibility
 * service is listed as enabled in the system settings. Clicks go straight to the service, and
 * initView has nothing to set up.
 */
package com.poc.foesnip.floatingViews

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import android.widget.TextView
import com.poc.foesnip.FloatingControlService
import com.poc.foesnip.R

class FloatingAutoClickView(private val service: FloatingControlService) : FloatingView(service) {
    private var floatingView: TextView? = null

    override fun onStart() {
        if (floatingView == null) {
            val inflater = service.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            floatingView = inflater.inflate(R.layout.floating_autoclick, null) as TextView
            floatingView?.setOnClickListener {
                if(service.isAutoFightEnabled) service.stopAutoFight()
                else service.startAutoFight()

                // The colour is read after the toggle, so it matches the state the service now
                // reports.
                defineColor()
            }

            floatingView?.visibility = if(this.isAccessibilityServiceEnabled()) View.VISIBLE else View.GONE
            add(floatingView)
        }
    }

    fun defineColor() {
        if(service.isAutoFightEnabled)
            floatingView?.setBackgroundColor(Color.GREEN)
        else
            floatingView?.setBackgroundColor(Color.RED)
    }

    override fun initView() {

    }

    fun isAccessibilityServiceEnabled(): Boolean {
        val am = service.applicationContext.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager

        val settingValue = Settings.Secure.getString(service.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
        // A missing or empty setting means no accessibility service is enabled at all.
        return if (settingValue.isNullOrEmpty())
            false
        else {
            Log.i("AccessibilityService", settingValue)
            // The setting holds the enabled service component names in one string, so a substring
            // match on this app's service name decides the result.
            settingValue.contains(service.getString(R.string.com_poc_foesnip_com_poc_foesnip_myaccessibilityservice))
        }
    }

    override fun addView() {
        val layoutFlag = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_PHONE
        } else {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        }

        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            layoutFlag,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )

        params.gravity = Gravity.TOP or Gravity.END
        params.x = 0
        // Sits a fifth of the screen height below the top edge, for example 400 pixels on a screen
        // 2000 pixels tall.
        params.y = service.screenHeight/5

        super.addView(floatingView, params)
    }
}
