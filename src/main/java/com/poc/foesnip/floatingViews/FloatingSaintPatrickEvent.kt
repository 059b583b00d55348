package com.poc.foesnip.floatingViews

import android.app.Service
import android.graphics.PixelFormat
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.GridView
import android.widget.TextView
import com.poc.foesnip.FloatingControlService
import com.poc.foesnip.R
import com.poc.foesnip.adapter.IncursionQuestAdapter
import com.poc.foesnip.events.PatrickTown
import com.poc.foesnip.model.Quest

/**
 * The Saint Patrick helper: the event town's steps for the selected world, shown while the event
 * screen is recognised.
 */
class FloatingSaintPatrickEvent(private val service: FloatingControlService) : FloatingView(service) {
    val patrickManager = PatrickTown(service.sharedPreferences)
    private var floatingPatrick: ViewGroup? = null
    private var patrickView: View? = null
    private var rvPatrick: GridView? = null
    private val questList = mutableListOf<Quest>()
    private var questAdapter: IncursionQuestAdapter? = null

    override fun onStart() {
        if (floatingPatrick == null) {
            floatingPatrick = (service.getSystemService(Service.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.layout_floating_incursion_quests,
                null) as ViewGroup?
            add(floatingPatrick)
        }
    }

    override fun initView() {
        floatingPatrick?.let { rootView ->
            rvPatrick = rootView.findViewById(R.id.rvPatrick)
            questAdapter = IncursionQuestAdapter(service, questList, null)
            rvPatrick?.adapter = questAdapter
            patrickView = rootView.findViewById(R.id.patrickFloatingView)
            val tvTown = rootView.findViewById<TextView>(R.id.tvTown)
            tvTown?.text = "Reset"
            tvTown?.setOnClickListener {
                patrickManager.reinit()
                onWorldSelected()
            }
        }
    }

    override fun addView() {
        val layoutParam = WindowManager.LayoutParams(
            service.screenWidth/5,
            service.screenHeight/4,
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_PHONE else WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
        layoutParam.gravity = Gravity.END or Gravity.TOP
        layoutParam.x = 0
        layoutParam.y = 140
        super.addView(floatingPatrick, layoutParam)
    }

    /**
     * Called on every frame of the event screen: the steps are loaded only when the panel opens.
     */
    fun displaySaintPatrick() {
        if (patrickView?.visibility != View.VISIBLE) {
            onWorldSelected()
            patrickView?.visibility = View.VISIBLE
        }
    }

    fun hideSaintPatrick() {
        patrickView?.visibility = View.GONE
    }

    fun onWorldSelected() {
        val town = patrickManager.getTown(service.sharedPreferences.getString("SELECTED WORLD", "?")!!)
        questList.clear()
        questList.addAll(town.quests)
        questAdapter?.setCurrentTown(town)
        questAdapter?.notifyDataSetChanged()
    }
}
