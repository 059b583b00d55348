/*
 * Shows a floating strip of segmented buttons for picking an arch level, built from a fixed
 * "1.900" entry plus the levels saved under "arch_list". onStart inflates the layout once,
 * initView wires the buttons and needs that layout to exist, and addView places the overlay.
 * Picking a segment stores a float under "SELECTED ARCH LEVEL" and makes the contribution view's
 * rewards adapter redraw.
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
import android.widget.RadioButton
import com.creageek.segmentedbutton.SegmentedButton
import com.poc.foesnip.FloatingControlService
import com.poc.foesnip.R

class FloatingArchLabelView(private val service: FloatingControlService) : FloatingView(service) {
    private var floatingArchSelection: ViewGroup? = null
    private var segmentedArcLevel: SegmentedButton? = null

    override fun onStart() {
        if (floatingArchSelection == null) {
            val inflater = service.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            floatingArchSelection =
                inflater.inflate(R.layout.floating_arch_selection, null) as ViewGroup
            add(floatingArchSelection!!)
        }
    }

    override fun initView() {
        if (floatingArchSelection != null) {
            service.onWorldSelected()
            segmentedArcLevel = floatingArchSelection!!.findViewById(R.id.segmentedArch)

            getArcLevels()
            // A fresh check and a recheck of the same segment both store the level, so tapping the
            // current segment still refreshes the rewards list.
            segmentedArcLevel?.onSegmentChecked { onArcSelected(it) }

            segmentedArcLevel?.onSegmentRechecked { onArcSelected(it) }
        }
    }

    fun onArcSelected(radioButton: RadioButton) {
        // Takes the part after the first dot and scales it by 100/1000: "1.900" gives 900 and then
        // 90, while "1.85" gives 85 and then 8.5; a button with no text falls back to 90.
        val arcLevelStr = radioButton.text?.split(".")?.get(1)
        val arcLevel = (arcLevelStr?.toFloat()?.times(100))?.div(1000)
            ?: 90f

        // commit writes before returning, so the value is stored by the time the rewards adapter
        // is told to redraw.
        service.sharedPreferences.edit().putFloat("SELECTED ARCH LEVEL", arcLevel).commit()
        service.floatingGmContributionView?.rewardsAdapter?.notifyDataSetChanged()
    }

    fun getArcLevels() {
        val arcs = mutableListOf("1.900")
        val arcsSavedList = service.sharedPreferences.getString("arch_list", "")
        if (!arcsSavedList.isNullOrEmpty()) {
            arcsSavedList.split("/").forEach {
                // Each saved value keeps one decimal digit and loses its dot: "8.5" becomes 85 and
                // then the label "1.85".
                val value = (it.toFloat() * 10).toInt()
                arcs.add("1.$value")
            }
        }
        updateSegmentedArcs(arcs)
    }

    fun updateSegmentedArcs(arcs: List<String>) {
        // Labels sort as strings, not as numbers, and clicking the first child fires the check
        // listener, so a level is stored again on every rebuild.
        segmentedArcLevel?.initWithItems { arcs.sorted() }
        segmentedArcLevel?.getChildAt(0)?.performClick()
    }

    fun defineArchLabel() {
        getArcLevels()
    }

    fun setVisibility(value: Int) {
        // With one segment or none there is nothing to choose, so the strip stays hidden whatever
        // value is passed.
        if (segmentedArcLevel?.childCount ?: 0 > 1) {
            floatingArchSelection?.visibility = value
            segmentedArcLevel?.visibility = value
        } else {
            floatingArchSelection?.visibility = View.GONE
            segmentedArcLevel?.visibility = View.GONE
        }
    }

    override fun addView() {
        val layoutFlag = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_PHONE
        } else {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        }

        val params = WindowManager.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            layoutFlag,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )

        params.gravity = Gravity.START or Gravity.TOP
        params.x = 100
        params.y = 0

        super.addView(floatingArchSelection, params)
    }

    fun selectRegularArch() {
        segmentedArcLevel?.getChildAt(0)?.performClick()
    }

    fun hide() {
        setVisibility(View.GONE)
    }

}
