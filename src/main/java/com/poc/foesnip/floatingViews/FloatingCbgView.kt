/*
 * Shows a floating panel that lists the fighters the screenshot detector last found, with buttons
 * that reset or lock the detector's reference data. onStart inflates the panel once. initView
 * needs that panel and binds the grid, the buttons and the inner cbgView. displayCbgView and
 * hideCbgView then show or hide that inner view while the outer overlay stays in place.
 */
package com.poc.foesnip.floatingViews

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.GridView
import com.poc.foesnip.FightersAdapter
import com.poc.foesnip.FloatingControlService
import com.poc.foesnip.R
import com.poc.foesnip.model.Fighter

class FloatingCbgView(private val service: FloatingControlService) : FloatingView(service) {
    private var floatingCbgControlView: ViewGroup? = null
    private var gvFighters: GridView? = null
    private var fightersAdapter: FightersAdapter? = null
    /**
     * The same list object is handed to the adapter, so it is refilled in place rather than
     * replaced.
     */
    private val fighterList = mutableListOf<Fighter>()
    private var btnClear: Button? = null
    private var btnLock: Button? = null
    private var cbgView: View? =  null

    override fun onStart() {
        if (floatingCbgControlView == null) {
            val inflater = service.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            floatingCbgControlView =
                inflater.inflate(R.layout.layout_floating_cbg_sumup, null) as ViewGroup
            add(floatingCbgControlView!!)
        }
    }

    override fun initView() {
        if (floatingCbgControlView != null) {
            gvFighters = floatingCbgControlView!!.findViewById(R.id.rvCbgSumup)
            fightersAdapter = FightersAdapter(service, fighterList)
            gvFighters?.adapter = fightersAdapter

            btnClear = floatingCbgControlView!!.findViewById(R.id.btnClear)
            btnLock = floatingCbgControlView!!.findViewById(R.id.btnLock)

            cbgView = floatingCbgControlView!!.findViewById(R.id.cbgFloatingView)

            btnClear?.setOnClickListener {
                // Clear drops both the latest detections and the stored reference, and saves
                // nothing.
                service.screenshotDetector.lastDetectedFighter.clear()
                service.screenshotDetector.lastReferenceForFighter.clear()
            }

            btnLock?.setOnClickListener {
                service.screenshotDetector.lastReferenceForFighter.clear()
                // Lock makes the current detections the new reference and persists it, replacing
                // any earlier reference entirely.
                service.screenshotDetector.lastReferenceForFighter.putAll(service.screenshotDetector.lastDetectedFighter)
                service.screenshotDetector.saveHashMapToSharedPreferences(service.screenshotDetector.lastReferenceForFighter)
            }

            //disable touch
            floatingCbgControlView!!.setOnTouchListener { _, _ -> true }
        }
    }

    override fun addView() {
        val layoutFlag = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_PHONE
        } else {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        }

        val cbg = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            layoutFlag,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
        cbg.gravity = Gravity.START or Gravity.TOP
        cbg.x = 0
        // Pinned to the left edge, 600 pixels below the top.
        cbg.y = 600

        super.addView(floatingCbgControlView, cbg)
    }

    fun displayCbgView(){
        fighterList.clear()
        // Sorted by fight plus nego, highest first: a fighter with 3 and 2 (sum 5) comes before
        // one with 4 and 0 (sum 4).
        fighterList.addAll(service.screenshotDetector.lastDetectedFighter.values.sortedByDescending { it.fight + it.nego })
        fightersAdapter?.notifyDataSetChanged()
        cbgView?.visibility = View.VISIBLE
    }

    fun hideCbgView(){
        cbgView?.visibility = View.GONE
        fightersAdapter?.clearThanks()
    }

    /**
     * Lets the service redraw the grid without refilling it from the detector.
     */
    fun notifyDataSetChanged(){
        fightersAdapter?.notifyDataSetChanged()
    }
}
