/*
 * Shows a small floating overlay with minus and plus buttons that edit the first entry of the
 * screenshot detector's monumentLevelArray. After every change the buttons call notifyLevelUpdate.
 * onStart inflates the layout once, initView wires the buttons, and addView pins the overlay to
 * the top-end edge at a fifth of the screen height. FloatingGmContributionView shows and hides it
 * through setVisibility via the service.
 */
package com.poc.foesnip.floatingViews

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import com.poc.foesnip.FloatingControlService
import com.poc.foesnip.R

class FloatingGmLevelSelector (private val service: FloatingControlService) : FloatingView(service) {
    private var floatingLevelTuner: ViewGroup? = null
    private var btnLevelMinus: Button? = null
    private var btnLevelPlus: Button? = null

    override fun onStart() {
        if (floatingLevelTuner == null) {
            val li = service.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            floatingLevelTuner = li.inflate(R.layout.layout_floating_level_view, null) as ViewGroup // Level tuner view
            add(floatingLevelTuner)
        }
    }

    override fun initView() {
        // Runs whenever the view exists, so a repeated call rewires the buttons;
        // setOnClickListener replaces the previous listener.
        if (floatingLevelTuner != null) {
            btnLevelMinus = floatingLevelTuner?.findViewById(R.id.btnLevelMinus)
            btnLevelPlus = floatingLevelTuner?.findViewById(R.id.btnLevelPlus)

            btnLevelMinus?.setOnClickListener {
                // The level never goes below 0: at 0 a press changes nothing and sends no
                // notification.
                if(service.screenshotDetector.monumentLevelArray[0] > 0) {
                    service.screenshotDetector.monumentLevelArray[0] = service.screenshotDetector.monumentLevelArray[0] - 1
                    service.screenshotDetector.notifyLevelUpdate()
                }
            }

            btnLevelPlus?.setOnClickListener {
                // There is no upper bound on the level; every press adds 1 and notifies.
                service.screenshotDetector.monumentLevelArray[0] = service.screenshotDetector.monumentLevelArray[0] + 1
                service.screenshotDetector.notifyLevelUpdate()
            }

            // Touches on the background are consumed, while the two buttons still get their
            // clicks.
            floatingLevelTuner?.setOnTouchListener { _, _ -> true }// Consume all touches on the view
        }
    }

    fun setVisibility(visibility: Int) {
        floatingLevelTuner?.visibility = visibility
    }

    override fun addView() {

        // Uses the same window type and FLAG_NOT_FOCUSABLE as the contribution view.
        val levelTuner = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_PHONE else WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )

        levelTuner.gravity = Gravity.TOP or Gravity.END
        levelTuner.x = 0
        // Integer division sets the offset, so a screen height of 2000 places the overlay 400
        // pixels from the top, and 1999 gives 399.
        levelTuner.y = service.screenHeight / 5
        super.addView(floatingLevelTuner, levelTuner)
    }
}
