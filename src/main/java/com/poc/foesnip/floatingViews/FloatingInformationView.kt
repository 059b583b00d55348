package com.poc.foesnip.floatingViews

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import com.poc.foesnip.FloatingControlService
import com.poc.foesnip.R

/**
 * Tells the user how the snipe masks get measured. It shows from the start and is hidden once the
 * mask positions are known.
 */
class FloatingInformationView(private val service: FloatingControlService) : FloatingView(service) {
    private var floatingInformation: View? = null

    override fun onStart() {
        if (floatingInformation == null) {
            val inflater = service.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            floatingInformation = inflater.inflate(R.layout.layout_floating_information, null)
            add(floatingInformation)
        }
    }

    override fun initView() {}

    override fun addView() {
        // It lets touches through and stays in the left fifth of the screen, the band that
        // ScreenshotDetector crops away, so it never hides nor adds text to a frame read.
        val params = WindowManager.LayoutParams(
            service.screenWidth / 5,
            WindowManager.LayoutParams.WRAP_CONTENT,
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_PHONE else WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            PixelFormat.TRANSLUCENT
        )
        params.gravity = Gravity.START or Gravity.BOTTOM
        params.x = 0
        params.y = 0
        super.addView(floatingInformation, params)
    }

    /** Callers may run on the capture thread, so the view is hidden on the given looper. */
    fun hideInformation(looper: Looper) {
        Handler(looper).post { floatingInformation?.visibility = View.GONE }
    }
}
