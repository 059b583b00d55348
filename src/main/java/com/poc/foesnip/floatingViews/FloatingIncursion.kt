/*
 * Shows two overlay windows for the quantum incursion helper: a map image that can be dragged and
 * rotated, and a grid of quests for the selected world's town. onStart inflates both layouts once
 * and wires the map's touch handling. initView binds the quest grid, its adapter and the reset
 * label, and depends on onStart having inflated the roots first. addView hands both windows to
 * FloatingView.addView with their layout parameters. The quest list is shared with
 * IncursionQuestAdapter and refilled in place from the town that Incursion returns for the world
 * and era stored in shared preferences, while display and hide toggle both views together.
 */
package com.poc.foesnip.floatingViews

import android.app.AlertDialog
import android.app.Service
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView

import com.poc.foesnip.FloatingControlService
import com.poc.foesnip.R
import com.poc.foesnip.adapter.IncursionQuestAdapter
import com.poc.foesnip.events.EraTown
import com.poc.foesnip.events.Incursion
import com.poc.foesnip.model.Quest

import kotlin.math.abs

class FloatingIncursion(private val service: FloatingControlService) : FloatingView(service) {
    private var mapView: View? = null
    private var questView: View? = null
    private var rvQuests: GridView? = null
    private var tvTown: TextView? = null
    private var tvResetQuests: TextView? = null

    private var questAdapter: IncursionQuestAdapter? = null
    val incursionManager = Incursion(service.sharedPreferences)
    /**
     * Backing list given to the adapter in initView; updateAdapter clears and refills this same
     * instance, so the adapter sees new quests without being recreated.
     */
    private var questList = mutableListOf<Quest>()

    private var floatingIncursion: ViewGroup? = null
    private var floatingIncursionMap: View? = null
    private var initialX = 0
    private var initialY = 0
    private var initialTouchX = 0f
    private var initialTouchY = 0f
    /**
     * Set on DOWN and MOVE, so ACTION_UP can tell that no move happened since the finger went
     * down.
     */
    private var lastAction: Int? = null
    /**
     * Flips between -35 and 35 on each click; because rotationBy is relative, the first click
     * turns the map +35 degrees and the second turns it -35, returning it to its starting angle.
     */
    private var currentRotation = -35f
    private val CLICK_DRAG_TOLERANCE = 10
    /**
     * Overwritten in onStart with a quarter of the screen width, e.g. 270 px on a 1080 px wide
     * screen.
     */
    private var MAP_DEFAULT_SIZE = 220//px
    /**
     * Overwritten in onStart with an eighth of the screen width, e.g. 135 px on 1080.
     */
    private var MAP_IN_CORNER_SIZE = 110//px
    private var isQIassistantRenderedOnce = false

    companion object {
        /**
         * Preference key set once the user picks the "don't show again" button of the help dialog.
         */
        val QI_HELP_RENDERED = "QI_HELP_RENDERED"
    }

    override fun onStart() {
        // Reloaded from preferences so a permanent dismissal made in an earlier session still
        // applies.
        isQIassistantRenderedOnce = service.sharedPreferences.getBoolean(QI_HELP_RENDERED, false)
        // Inflation guard, so calling onStart again does not add a second window.
        if (floatingIncursion == null) {
            floatingIncursion = (service.getSystemService(Service.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.layout_floating_incursion_quests,
                null) as ViewGroup?

            add(floatingIncursion)
        }

        if (floatingIncursionMap == null) {
            // Computed before addMapView reads MAP_DEFAULT_SIZE for the window's initial size.
            MAP_DEFAULT_SIZE = service.screenWidth/4
            MAP_IN_CORNER_SIZE = service.screenWidth/8

            floatingIncursionMap = (service.getSystemService(Service.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.layout_floating_incursion_map,
                null) as ImageView?
            add(floatingIncursionMap)

            // DOWN records the window and finger start, MOVE shifts the window by the finger
            // delta, and UP snaps or resizes the map and treats short gestures as a rotate click.
            floatingIncursionMap?.setOnTouchListener { v, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        initialX = (v.layoutParams as WindowManager.LayoutParams).x
                        initialY = (v.layoutParams as WindowManager.LayoutParams).y
                        initialTouchX = event.rawX
                        initialTouchY = event.rawY
                        lastAction = MotionEvent.ACTION_DOWN
                        true
                    }
                    MotionEvent.ACTION_UP -> {
                        val screenWidth = service.resources.displayMetrics.widthPixels
                        val screenHeight = service.resources.displayMetrics.heightPixels
                        val params = v.layoutParams as WindowManager.LayoutParams
                        var reducedMapSizeInPx = MAP_IN_CORNER_SIZE
                        // A corner counts when the window is at or past two edges at once, e.g. on
                        // a 1080 px screen with a 270 px map, x >= 810 and y <= 0 is the top
                        // right.
                        if ((params.x <= 0 && params.y <= 0) || (params.x >= screenWidth - v.width && params.y <= 0) || (params.x <= 0 && params.y >= screenHeight - v.height) || (params.x >= screenWidth - v.width && params.y >= screenHeight - v.height)) {
                            // The test uses the old width v.width, but placement uses the new
                            // params.width, so the shrunk map sits flush: 1080 - 135 puts it at x
                            // = 945.
                            params.width = reducedMapSizeInPx
                            params.height = reducedMapSizeInPx
                            if (params.x <= 0 && params.y <= 0) {
                                // Top left corner
                                params.x = 0
                                params.y = 0
                            } else if (params.x >= screenWidth - v.width && params.y <= 0) {
                                // Top right corner
                                params.x = screenWidth - params.width
                                params.y = 0
                            } else if (params.x <= 0 && params.y >= screenHeight - v.height) {
                                // Bottom left corner
                                params.x = 0
                                params.y = screenHeight - params.height
                            } else if (params.x >= screenWidth - v.width && params.y >= screenHeight - v.height) {
                                // Bottom right corner
                                params.x = screenWidth - params.width
                                params.y = screenHeight - params.height
                            }
                            service.windowManager?.updateViewLayout(v, params)
                        } else if ((params.x > 25 && params.y > 25) && params.x < screenWidth - v.width - 25 && params.y < screenHeight - v.height - 25) {
                            // Sinon, on remet la taille de base de la MAP
                            params.width = MAP_DEFAULT_SIZE
                            params.height = MAP_DEFAULT_SIZE
                            // The full size is restored only when the map is more than 25 px from
                            // every edge, so releasing it near an edge but not in a corner keeps
                            // its current size.
                            service.windowManager?.updateViewLayout(v, params)
                        }

                        // A click is either a gesture with no MOVE, or one whose finger moved
                        // under 10 px on both axes, e.g. 6 px right and 3 px down; the corner
                        // snapping above has already run either way.
                        if (lastAction == MotionEvent.ACTION_DOWN || (abs(event.rawX - initialTouchX) < CLICK_DRAG_TOLERANCE && abs(event.rawY - initialTouchY) < CLICK_DRAG_TOLERANCE)) {
                            //CLICK EVENT
                            currentRotation = if (currentRotation == -35f) 35f else -35f
                            mapView?.animate()?.rotationBy(currentRotation)?.setDuration(100)
                                ?.setInterpolator(LinearInterpolator())?.start()
                            return@setOnTouchListener true
                        }
                        true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val params = v.layoutParams as WindowManager.LayoutParams
                        // New position is the window start plus the finger delta, e.g. start x 10
                        // with the finger going from 200 to 350 gives x = 160.
                        params.x = initialX + (event.rawX - initialTouchX).toInt()
                        params.y = initialY + (event.rawY - initialTouchY).toInt()
                        service.windowManager?.updateViewLayout(v, params)
                        lastAction = MotionEvent.ACTION_MOVE
                        true
                    }
                    else -> false
                }
            }
        }
    }

    override fun initView() {
        // Does nothing if onStart has not inflated the quest layout yet.
        floatingIncursion?.let { rootView ->
            rvQuests = rootView.findViewById(R.id.rvPatrick)
            questAdapter = IncursionQuestAdapter(service, questList, this)
            rvQuests?.adapter = questAdapter
            tvTown = rootView.findViewById(R.id.tvTown)
            // The label is fixed to "Reset" and acts as the reset button for the current town.
            tvTown?.text = "Reset"
            tvTown?.setOnClickListener {
                // Same lookup as updateAdapter: the world falls back to "?", and the era key is
                // ERA_TOWN followed by the world name, falling back to the HMA ordinal.
                val selectedWorld = service.sharedPreferences.getString("SELECTED WORLD", "?")!!
                val townEra = service.sharedPreferences.getInt(Incursion.ERA_TOWN + selectedWorld, EraTown.Companion.Era.HMA.ordinal)
                // When no town is found nothing is reset, but the grid is still refreshed below.
                incursionManager.getTown(selectedWorld, townEra)?.let { currentTown ->
                    currentTown.reset(service.sharedPreferences)
                }
                updateAdapter()
                // Posted so the return to the top runs after the grid has handled the data change.
                rvQuests?.post {
                    rvQuests?.setSelection(0)
                }
            }
            tvResetQuests = rootView.findViewById(R.id.tvReset)
            questView = rootView.findViewById(R.id.patrickFloatingView)
            mapView = floatingIncursionMap?.findViewById(R.id.map)
            // Returning true consumes touches that reach the root itself; child views such as the
            // grid and label still get their touches first.
            rootView.setOnTouchListener { v, event ->
                true
            }
        }
    }

    fun display() {
        // Acts only when the quest view is hidden, so repeated calls do not reload the list.
        if  (questView?.visibility == View.GONE) {
            // Si on n'a jamais rendu le layout d'affichage des QIs, on affiche une explication à l'utilisateur
            if (!isQIassistantRenderedOnce) {
                showQIHelpDialog()
            }
            questView?.visibility = View.VISIBLE
            mapView?.visibility = View.VISIBLE

            updateAdapter()
            questAdapter?.onQuestClicked()
        }
    }

    fun showQIHelpDialog() {
        // The dialog cannot be cancelled, so the user must choose OK, which shows it again next
        // time, or the negative button, which stores the flag.
        val builder = AlertDialog.Builder(service)
        builder.setTitle("Assistance incursions quantiques")
        builder.setMessage(
            "La carte à gauche représente l'agencement optimal de la ville.\n" +
            "Vous pouvez la déplacer et la réduire en la déplaçant dans un coin.\n" +
            "Un simple clic permet d'appliquer une rotation similaire à celle du jeu.\n\n" +
            "Les étapes pour parvenir à cette ville optimisée sont énumérées à droite.\n" +
            "Cliquez sur une étape pour la marquer comme réalisée (en vert).\n" +
            "Il est important de suivre les quêtes dans l'ordre indiqué.\n" +
            "La carte s'ajuste en fonction des étapes marquées comme réalisées et reflète la ville à avoir lorsque vous arrivez aux étapes 'Votre ville devrait ressembler au plan'.\n\n"+
            "En prenant soin de votre ville deux fois par jour (matin et soir), vous pouvez atteindre la ville optimale en cinq jours."
        )
        builder.setCancelable(false)
        builder.setPositiveButton("OK"
        ) { dialog, which -> dialog.dismiss() }
        builder.setNegativeButton("Compris, ne plus me montrer cette aide"
        ) { dialog, which ->
            isQIassistantRenderedOnce = true
            // The field is also set so the current session stops showing the dialog without
            // rereading preferences.
            service.sharedPreferences.edit().putBoolean(QI_HELP_RENDERED, true).apply()
            dialog.dismiss()
        }
        val alert = builder.create()
        // Shown from a service, the dialog needs an overlay window type: TYPE_APPLICATION_OVERLAY
        // on O and later, TYPE_SYSTEM_ALERT before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            alert.window?.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else {
            alert.window?.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        alert.show()
    }

    /**
     * Only the inner views change visibility; both overlay windows stay added.
     */
    fun setVisibility(visibility:Int) {
        questView?.setVisibility(visibility)
        mapView?.setVisibility(visibility)
    }

    fun hide() {
        setVisibility(View.GONE)
    }

    override fun addView() {
        addQuestView()
        addMapView()
    }

    fun addMapView() {
        var layoutParam = WindowManager.LayoutParams(
            MAP_DEFAULT_SIZE,//PIXEL
            MAP_DEFAULT_SIZE,
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_PHONE else WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
        // Placed 10 px from the left and a quarter of the way down, e.g. y = 600 on a 2400 px tall
        // screen; FLAG_NOT_FOCUSABLE leaves key focus with whatever is underneath.
        layoutParam.gravity = Gravity.START or Gravity.TOP
        layoutParam.x = 10
        layoutParam.y = service.screenHeight/4
        super.addView(floatingIncursionMap, layoutParam)
    }

    fun addQuestView() {
        var layoutParam = WindowManager.LayoutParams(
            service.screenWidth/5,
            service.screenHeight/4,
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_PHONE else WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
        // A fifth of the width by a quarter of the height, anchored at the top end, so x counts
        // from the end edge and y starts 140 px down.
        layoutParam.gravity = Gravity.END or Gravity.TOP
        layoutParam.x = 0
        layoutParam.y = 140
        super.addView(floatingIncursion, layoutParam)
    }

    fun updateAdapter() {
        val selectedWorld = service.sharedPreferences.getString("SELECTED WORLD", "?")!!
        val townEra = service.sharedPreferences.getInt(Incursion.ERA_TOWN + selectedWorld, EraTown.Companion.Era.HMA.ordinal)
        // If getTown returns null the list and adapter keep their previous town.
        incursionManager.getTown(selectedWorld, townEra)?.let { currentTown ->
            questList.clear()
            questList.addAll(currentTown.quests)
            questAdapter?.setCurrentTown(currentTown)
            // The grid is brought back to the first item before scrollToDoneQuest receives it.
            rvQuests?.setSelection(10)
            rvQuests?.setSelection(0)
            questAdapter?.scrollToDoneQuest(rvQuests)
            questAdapter?.notifyDataSetChanged()
        }
    }

    fun onWorldSelected() {
        // Reloads the quests for the newly selected world, then lets the adapter react as after a
        // quest click.
        updateAdapter()
        questAdapter?.onQuestClicked()
    }

    fun updateMap(drawable: Drawable) {
        (mapView as ImageView).setImageDrawable(drawable)
    }
}
