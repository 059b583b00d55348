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
import com.poc.foesnip.database.Ressource
import com.poc.foesnip.views.fragment.UnfoundTresoErrorHandler
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Lists, over the guild treasury, the goods not yet logged for the selected world in the last
 * 24 h. The analyser reads only those and removes each one it reads from unfoundTresoList.
 */
class FloatingViewTresorerieView(private val service: FloatingControlService) : FloatingView(service) {
    private var floatingView: TextView? = null
    val unfoundTresoList = mutableListOf<Ressource>()

    override fun onStart() {
        if (floatingView == null) {
            floatingView = (service.getSystemService(Service.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.layout_floating_tresorerie,
                null) as TextView?
            add(floatingView)
        }
    }

    override fun initView() {}

    override fun addView() {
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_PHONE else WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            PixelFormat.TRANSLUCENT
        )
        params.gravity = Gravity.START or Gravity.TOP
        params.x = 0
        params.y = service.screenHeight / 10
        super.addView(floatingView, params)
    }

    fun initTresorerie() {
        val world = service.sharedPreferences.getString("SELECTED WORLD", "")!!
        service.db?.ressourceDao()?.getLoggedForLast24h(world, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1))
            ?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({ found ->
                unfoundTresoList.clear()
                unfoundTresoList.addAll(Ressource.unfoundRessources(found))
                onTresorerieItemDetected()
            }, UnfoundTresoErrorHandler)
    }

    fun hasMissingTresorerie(): Boolean = unfoundTresoList.isNotEmpty()

    fun displayTresorerieView() {
        floatingView?.visibility = View.VISIBLE
    }

    fun hideTresorerieView() {
        floatingView?.visibility = View.GONE
    }

    fun onTresorerieItemDetected() {
        floatingView?.text = service.getString(R.string.missing_treso, unfoundTresoList.joinToString("\n") { it.name })
    }
}
