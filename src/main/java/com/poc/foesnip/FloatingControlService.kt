/*
 * Runs as a sticky foreground service that owns a set of overlay views drawn over other apps, plus
 * screenshot and screen-capture helpers, and keeps them in step with the world stored in shared
 * preferences. onCreate builds every overlay into one list, registers a local broadcast receiver
 * and creates the detectors. Each onStartCommand sizes the screen once and starts every overlay,
 * then either tears everything down on the stop action or posts the notification, starts
 * screenshot detection, re-adds the views and reapplies the selected world. A world choice is
 * written to the "SELECTED WORLD" preference by the dialog, the first-world default or a
 * broadcast, and onWorldSelected pushes it to MainActivity, the overlays, the screenshot detector
 * and local listeners. Two helpers report events and errors to a server on background threads.
 */
package com.poc.foesnip

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView.OnItemClickListener
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.poc.foesnip.database.AppDatabase
import com.poc.foesnip.floatingViews.FloatingArchLabelView
import com.poc.foesnip.floatingViews.FloatingAutoClickView
import com.poc.foesnip.floatingViews.FloatingCbgView
import com.poc.foesnip.floatingViews.FloatingGmContributionView
import com.poc.foesnip.floatingViews.FloatingGmLevelSelector
import com.poc.foesnip.floatingViews.FloatingIncursion
import com.poc.foesnip.floatingViews.FloatingIncursionOpenerView
import com.poc.foesnip.floatingViews.FloatingInformationView
import com.poc.foesnip.floatingViews.FloatingSaintPatrickEvent
import com.poc.foesnip.floatingViews.FloatingView
import com.poc.foesnip.floatingViews.FloatingViewTresorerieView
import com.poc.foesnip.model.DiamsDetector

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.system.exitProcess

class FloatingControlService : Service() {

    //DATABASE
    var db: AppDatabase? = null

    //floating views
    private val floatingViews: MutableList<FloatingView> = mutableListOf()
    /**
     * The typed references below point at the same objects as the list and let other code reach
     * one overlay directly. All their setters are private except floatingIncursion's.
     */
    var floatingArchLabelView: FloatingArchLabelView? = null
        private set
    var floatingGmLevelSelector: FloatingGmLevelSelector? = null
        private set
    var floatingSaintPatrickEvent: FloatingSaintPatrickEvent? = null
        private set
    var floatingIncursion: FloatingIncursion? = null
    var floatingTresorerieView: FloatingViewTresorerieView? = null
        private set
    var floatingInformationView: FloatingInformationView? = null
        private set
    var floatingGmContributionView: FloatingGmContributionView? = null
        private set
    var floatingCbgView: FloatingCbgView? = null
        private set
    var floatingIncursionOpenerView: FloatingIncursionOpenerView? = null
        private set
    /**
     * Used in this class only by startAutoFight and stopAutoFight.
     */
    private var floatingAutoClickView: FloatingAutoClickView? = null

    private var dialog: AlertDialog? = null
    private var dialogWorldAdapter: ArrayAdapter<*>? = null
    lateinit var sharedPreferences: SharedPreferences
    var windowManager: WindowManager? = null
    var screenWidth = 0
    var screenHeight = 0
    var iconWidth = 0
    var iconHeight = 0
    lateinit var screenshotDetector: ScreenshotDetector //listen snapshot taken
    lateinit var diamsDetector: DiamsDetector
    private var screenCaptureManager: ScreenCaptureManager? = null //constantly take screenshot

    companion object {
        val ACTION = "action_cbg"
        val COORDINATE_X = "coordinate_x"
        val COORDINATE_Y = "coordinate_y"
        val CLICK_REQUEST = "click_request"
    }

    /**
     * Returns null, so the service can only be started, never bound.
     */
    override fun onBind(intent: Intent): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Every preference read in this class comes from this one private file: worlds, SELECTED
        // WORLD and the mask bounds.
        sharedPreferences = this.getSharedPreferences("foePictou_SP", Context.MODE_PRIVATE)
        db = AppDatabase.getInstance(this.applicationContext)

        // Created here, but initRecorder is called on it only when an ON_SCREEN_RECORD_GRANTED
        // broadcast arrives with the grant intent.
        screenCaptureManager = ScreenCaptureManager(this)

        // Each overlay gets this service as its context and is appended to floatingViews. The
        // order here is the order in which every later loop visits them.
        floatingArchLabelView = FloatingArchLabelView(this).also { floatingViews.add(it) }
        floatingGmLevelSelector = FloatingGmLevelSelector(this).also { floatingViews.add(it) }
        floatingSaintPatrickEvent = FloatingSaintPatrickEvent(this).also { floatingViews.add(it) }
        floatingIncursion = FloatingIncursion(this).also { floatingViews.add(it) }
        floatingTresorerieView = FloatingViewTresorerieView(this).also { floatingViews.add(it) }
        floatingInformationView = FloatingInformationView(this).also { floatingViews.add(it) }
        floatingGmContributionView = FloatingGmContributionView(this).also { floatingViews.add(it) }
        floatingCbgView = FloatingCbgView(this).also { floatingViews.add(it) }
        floatingIncursionOpenerView = FloatingIncursionOpenerView(this).also { floatingViews.add(it) }
        floatingAutoClickView = FloatingAutoClickView(this).also { floatingViews.add(it) }

        // One receiver handles all seven local actions. Local broadcasts stay inside this process,
        // and onDestroy removes the receiver.
        val intentFilter = IntentFilter("ON_SCREEN_RECORD_GRANTED")
        intentFilter.addAction("REFRESH_ARCHES_LABEL")
        intentFilter.addAction("REFRESH_WORLDS_LABEL")
        intentFilter.addAction(MainActivity.MAIN_ACTIVITY_PAUSED)
        intentFilter.addAction(MainActivity.MAIN_ACTIVITY_VISIBLE)
        intentFilter.addAction("ON_USER_SELECTED")
        intentFilter.addAction("OPTION_CHANGED")
        LocalBroadcastManager.getInstance(this).registerReceiver(screenRecorderApprovalReceiver, intentFilter)

        // onStartCommand, onWorldSelected and onDestroy all use these lateinit fields, and
        // onCreate sets them before any of those can run.
        screenshotDetector = ScreenshotDetector(baseContext, this)
        diamsDetector = DiamsDetector(baseContext)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The receiver is unregistered first, so no broadcast reaches overlays while they are
        // being removed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(screenRecorderApprovalReceiver)
        removeFloatingControl()
        screenCaptureManager?.stop()
        screenshotDetector.stop()
    }

    /**
     * Runs for the first start and for every later startService call. Each call restarts and
     * re-adds all overlays. START_STICKY asks the system to recreate the service after it is
     * killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int { //TRIGGERED ON EVERY SINGLE CALL OF THE SERVICE
        // The window manager and screen size are read only on the first call.
        if (windowManager == null) {
            windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
            val height = windowManager?.defaultDisplay?.height ?: 0
            val width = windowManager?.defaultDisplay?.width ?: 0
            // The shorter display side becomes the height and the longer one the width. A
            // 1080x2340 portrait display gives screenWidth 2340 and screenHeight 1080 in either
            // rotation.
            screenHeight = min(height, width)
            screenWidth = max(height, width)
        }
        // onStart runs on every overlay even when the intent is the stop action, just before the
        // views are removed.
        for (floatingView in floatingViews){
            floatingView.onStart()
        }
        // The stop action is matched without regard to case. Its cleanup repeats what onDestroy
        // does, and onDestroy runs it again after stopSelf.
        if (intent?.action != null && intent.action.equals("com.poc.foesnip.stopfloating.service", ignoreCase = true)) {
            removeFloatingControl()
            screenCaptureManager?.stop()
            screenshotDetector.stop()
            stopForeground(true)
            stopSelf()
        } else {
            // A default world is stored before the notification and the views appear. initViews
            // rebuilds the views before the arch label and the world are reapplied to them.
            selectUserFirstWorldIfNoneSelected()
            generateForegroundNotification()
            detectScreenshots()
            initViews()
            floatingArchLabelView?.selectRegularArch()
            onWorldSelected()
        }
        return START_STICKY
    }

    /**
     * Detection starts only when storage permission is granted. Without it a short toast is shown
     * and nothing else happens; the next start command tries again.
     */
    fun detectScreenshots() {
        if (MainActivity.haveStoragePermission(this)) {
            screenshotDetector.start()
        } else {
            Toast.makeText(this, "Permission manquante", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Asks each overlay to take itself off the screen. Both the stop action and onDestroy use
     * this.
     */
    fun removeFloatingControl() {
        for (floatingView in floatingViews){
            floatingView.removeFloatingControl()
        }
    }

    /**
     * initView runs on every overlay before displayViews re-adds them all.
     */
    fun initViews(){
        for (floatingView in floatingViews){
            floatingView.initView()
        }
        displayViews()
    }

    /**
     * Holds the callback from the latest displayWorldSelectionAlert call. The click listener runs
     * whatever is stored when the user picks, so a later call replaces an earlier pending
     * callback.
     */
    private var runnable: Runnable? = null
    /**
     * Holds the upper-cased world letters with duplicates removed, in first-seen order. The dialog
     * grid and the REFRESH_WORLDS_LABEL handler share this list.
     */
    private val dialogWorlds: MutableList<Char> = ArrayList()

    fun displayWorldSelectionAlert() {
        displayWorldSelectionAlert(null)
    }

    /**
     * The "worlds" preference holds one character per world. With the "?" default or a single
     * world the method returns without showing anything, and the callback never runs.
     */
    fun displayWorldSelectionAlert(runAfterSelection: Runnable?) {
        runnable = runAfterSelection
        val storedWorlds = sharedPreferences.getString("worlds", "?")
        //Only ask when more than one world is stored
        if (storedWorlds?.length!! > 1) {
            // The dialog and its adapter are reused. REFRESH_WORLDS_LABEL refills dialogWorlds in
            // place and notifies the adapter, so an existing dialog shows the new worlds.
            if (dialog == null) {
                val gridView = GridView(this)
                dialogWorlds.clear()
                // "abA" gives ['A','B']: uppercase turns it into "ABA", and toSet keeps the first
                // occurrence of each letter in order.
                dialogWorlds.addAll(storedWorlds.uppercase(Locale.ROOT).toSet().toList())
                dialogWorldAdapter = ArrayAdapter(this, R.layout.simple_list_item_1, dialogWorlds)
                gridView.adapter = dialogWorldAdapter
                gridView.numColumns = 3
                gridView.gravity = Gravity.CENTER

                // A tap stores the chosen letter with commit, which writes at once, so
                // onWorldSelected reads the new value. The listener then closes the dialog and
                // runs the pending callback.
                gridView.onItemClickListener = OnItemClickListener { _, _, position, _ ->
                    sharedPreferences.edit().putString("SELECTED WORLD", dialogWorlds[position].toString()).commit()
                    onWorldSelected()
                    dialog?.dismiss()
                    runnable?.run()
                }
                val builder = AlertDialog.Builder(this)
                builder.setView(gridView)
                builder.setTitle(getString(R.string.world_selection))
                builder.setNeutralButton(getString(R.string.open_app)) { _: DialogInterface, _: Int -> openAppFromService() }
                // Exit stops the service and then ends the whole process.
                builder.setNegativeButton(getString(R.string.exit_app)) { _: DialogInterface, _: Int -> stopSelf()
                    exitProcess(0);
                }
                dialog = builder.create()
            }
            // The overlay window type lets a dialog built from a service appear over other apps.
            // It is applied on every call, including for a reused dialog.
            dialog?.window?.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
            if (!dialog!!.isShowing) {
                // show is posted to the main looper, so it runs on the main thread whichever
                // thread calls this method.
                Handler(Looper.getMainLooper()).post {
                    dialog?.show()
                }
            }
        }
    }

    /**
     * NEW_TASK is required to start an activity from a service context. CLEAR_TOP brings an
     * existing MainActivity forward by finishing the activities above it.
     */
    fun openAppFromService(){
        val openMainLandingActivityFromService = Intent(this, MainActivity::class.java)
        openMainLandingActivityFromService.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        openMainLandingActivityFromService.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(openMainLandingActivityFromService)
    }

    /**
     * Sends the stored world to MainActivity.CURRENT_WORLD and the overlays, and resets the
     * screenshot detector's two fighter maps. Both maps are reloaded from preferences, so
     * lastDetectedFighter starts as a copy of lastReferenceForFighter. With no selection the "?"
     * default is passed on. A final local "SELECTED WORLD" broadcast carries the value.
     */
    fun onWorldSelected(){
        floatingTresorerieView?.initTresorerie()
        val selectedWorld = sharedPreferences.getString("SELECTED WORLD", "?")
        MainActivity.CURRENT_WORLD = selectedWorld!!
        floatingGmContributionView?.defineWorldHint(selectedWorld)
        screenshotDetector.lastReferenceForFighter.clear()
        screenshotDetector.lastDetectedFighter.clear()
        screenshotDetector.lastReferenceForFighter.putAll(screenshotDetector.loadHashMapFromSharedPreferences())
        screenshotDetector.lastDetectedFighter.putAll(screenshotDetector.lastReferenceForFighter)
        floatingCbgView?.notifyDataSetChanged()
        floatingSaintPatrickEvent?.onWorldSelected()
        floatingIncursion?.onWorldSelected()
        LocalBroadcastManager.getInstance(this.applicationContext)
            .sendBroadcast(Intent("SELECTED WORLD").putExtra("SELECTED WORLD", selectedWorld))

    }

    /**
     * Every overlay is removed before being added again. An exception from any removal skips the
     * removals after it, but the adds still run.
     */
    fun displayViews(){
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        try {
            for (floatingView in floatingViews){
                floatingView.removeView()
            }
        } catch (e: Exception) {
        }

        for (floatingView in floatingViews){
            floatingView.addView()
        }

        // The information overlay is hidden only when all five mask preferences hold a non-zero
        // value. A missing key reads as 0 and skips the hide call.
        if (sharedPreferences.getInt("maskStart", 0) != 0
            && sharedPreferences.getInt("maskEnd", 0) != 0
            && sharedPreferences.getInt("maskTop", 0) != 0
            && sharedPreferences.getInt("maskAvailPfTop", 0) != 0
            && sharedPreferences.getInt("maskAvailPfBottom", 0) != 0) {
            floatingInformationView?.hideInformation(mainLooper)
        }
    }

    private var notification: Notification? = null
    /**
     * The fixed id makes each call replace the same foreground notification instead of adding
     * another.
     */
    private val mNotificationId = 123
    private var mNotificationManager: NotificationManager? = null
    private var iconNotification: Bitmap? = null

    /**
     * Does nothing below Android O, so on older versions startForeground is never called here.
     */
    fun generateForegroundNotification() {
        val iconNotificationAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val intentMainLanding = Intent(this, MainActivity::class.java)
            intentMainLanding.action = Intent.ACTION_MAIN
            intentMainLanding.addCategory(Intent.CATEGORY_LAUNCHER)
            intentMainLanding.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Request code 0 is used. From Android S onward a mutability flag must be given
            // explicitly, so FLAG_MUTABLE is passed there and no flag below S, so that every tap
            // opens the app.
            val pendingIntent = PendingIntent.getActivity(
                this, 0,
                intentMainLanding,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            )
            iconNotification = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
            if (mNotificationManager == null) {
                mNotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            }
            assert(mNotificationManager != null)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mNotificationManager?.createNotificationChannelGroup(
                    NotificationChannelGroup("foe_snip", "FOE snip")
                )
                // Minimum importance, with lights off and secret lockscreen visibility, keeps this
                // ongoing notification quiet and off the lock screen.
                val notificationChannel =
                    NotificationChannel("service_channel", "Service Notifications", NotificationManager.IMPORTANCE_MIN)
                notificationChannel.enableLights(false)
                notificationChannel.lockscreenVisibility = Notification.VISIBILITY_SECRET
                mNotificationManager?.createNotificationChannel(notificationChannel)
            }
            val builder = NotificationCompat.Builder(this, "service_channel")
            // The chain makes the notification ongoing with a timestamp of 0 and alerting only
            // once, and a tap fires the pending intent above.
            builder.setContentTitle(StringBuilder(resources.getString(R.string.app_name)).append(getString(R.string.is_running)).toString())
                .setTicker(StringBuilder(resources.getString(R.string.app_name)).append(getString(R.string.is_running)).toString())
                .setContentText(getString(R.string.touch_to_open_app))
                .setSmallIcon(R.mipmap.ic_pictou)
                .setPriority(Notification.PRIORITY_LOW)
                .setWhen(0)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
            if (iconNotificationAvailable) {
                if (iconNotification != null) {
                    // The launcher bitmap is scaled to 128x128 without filtering for use as the
                    // large icon.
                    builder.setLargeIcon(Bitmap.createScaledBitmap(iconNotification!!, 128, 128, false))
                }
                builder.color = ContextCompat.getColor(this, R.color.purple_200)
            }
            notification = builder.build()
            startForeground(mNotificationId, notification)
        }
    }

    /**
     * Keeps the last name+level+rewardId string, so the same report is not sent twice in a row.
     * Name "X", level 10 and rewardId 3 give the key "X103", and repeat calls do nothing until
     * another combination arrives.
     */
    private var lastFailure: String? = null
    fun notifyServer(name: String, level: Int, rewardId: Int) {
        if (lastFailure == null || lastFailure != name + level + rewardId) {
            lastFailure = name + level + rewardId
            // The request runs on a new thread because Android does not allow network access on
            // the main thread. Reading responseCode waits for the reply, which is then discarded,
            // and failures are only printed.
            Thread {
                try {
                    val url = URL("${ServerSettings.appServer("http")}/FOESNIP/?gm=${URLEncoder.encode(name, "UTF-8")}&level=$level&rewardID=$rewardId")
                    val connection = url.openConnection() as HttpURLConnection
                    connection.setRequestProperty("User-Agent", "foesnip")
                    connection.connectTimeout = 5000
                    connection.requestMethod = "GET"
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    connection.connect()
                    connection.responseCode
                    connection.disconnect()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }.start()
        }
    }

    /**
     * Sends the throwable's message and its toString, each URL-encoded, as query parameters.
     * Unlike notifyServer there is no de-duplication, so every call starts a new thread.
     */
    fun onError(it: Throwable) {
        Thread {
            try {
                val url = URL("${ServerSettings.appServer("http")}/FOESNIP/?error=" + URLEncoder.encode(it.message.toString(), "UTF-8") + "&er2=" + URLEncoder.encode(it.toString(), "UTF-8"))
                val connection = url.openConnection() as HttpURLConnection
                connection.setRequestProperty("User-Agent", "foesnip")
                connection.connectTimeout = 5000
                connection.requestMethod = "GET"
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                connection.connect()
                connection.responseCode
                connection.disconnect()
            } catch (e2: Exception) {
                e2.printStackTrace()
            }
        }.start()
    }

    /**
     * Only when worlds exist and nothing is selected does it store the first character of
     * "worlds", reset patrickManager and incursionManager, and pass the world on. For "BA" with no
     * selection it picks "B".
     */
    fun selectUserFirstWorldIfNoneSelected(){
        val storedWorlds = sharedPreferences.getString("worlds", "?")
        if(storedWorlds != "?" && !storedWorlds.isNullOrEmpty()){
            val selectedWorld = sharedPreferences.getString("SELECTED WORLD", "?")
            if(selectedWorld == "?"){
                sharedPreferences.edit().putString("SELECTED WORLD", storedWorlds[0].toString()).commit()
                floatingSaintPatrickEvent?.patrickManager?.reinit()
                floatingIncursion?.incursionManager?.reinitAllTowns()
                onWorldSelected()
            }
        }
    }

    /**
     * Set by startAutoFight and stopAutoFight, which also ask the auto-click overlay to redraw its
     * color.
     */
    var isAutoFightEnabled = false

    fun startAutoFight(){
        isAutoFightEnabled = true
        floatingAutoClickView?.defineColor()
    }

    fun stopAutoFight(){
        isAutoFightEnabled = false
        floatingAutoClickView?.defineColor()
    }

    /**
     * Local broadcasts arrive here on the main thread. Each action maps to one branch, and other
     * actions have no effect.
     */
    private val screenRecorderApprovalReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "ON_SCREEN_RECORD_GRANTED") {
                screenCaptureManager?.initRecorder(intent)
            } else if (intent.action == "REFRESH_ARCHES_LABEL") {
                floatingArchLabelView?.defineArchLabel()
            } else if (intent.action == "REFRESH_WORLDS_LABEL") {
                // Refills the dialog list in place. With one world, that world becomes the
                // selection. With none, the selection is removed, so onWorldSelected passes "?"
                // on. With several, the existing selection is left as it is.
                val storedWorlds = sharedPreferences.getString("worlds", "")
                dialogWorlds.clear()
                dialogWorlds.addAll(storedWorlds?.uppercase(Locale.ROOT)?.toSet()?.toList() ?: listOf())
                dialogWorldAdapter?.notifyDataSetChanged()
                if (storedWorlds?.length == 1) {
                    sharedPreferences.edit().putString("SELECTED WORLD", sharedPreferences.getString("worlds", "")).commit()
                } else if (storedWorlds.isNullOrEmpty()){
                    sharedPreferences.edit().remove("SELECTED WORLD").commit()
                }
                onWorldSelected()
            } else if (intent.action == MainActivity.MAIN_ACTIVITY_PAUSED) {
                // When MainActivity goes to the background, the contribution overlay is shown and
                // the opener works out its own visibility.
                floatingGmContributionView?.setVisibility(View.VISIBLE)
                floatingIncursionOpenerView?.redefineVisibility()
            } else if (intent.action == MainActivity.MAIN_ACTIVITY_VISIBLE) {
                // While MainActivity is visible, these three overlays are hidden.
                floatingGmContributionView?.setVisibility(View.GONE)
                floatingArchLabelView?.setVisibility(View.GONE)
                floatingIncursionOpenerView?.setVisibility(View.GONE)
            } else if (intent.action == "ON_USER_SELECTED"){
                selectUserFirstWorldIfNoneSelected()
            } else if (intent.action == "OPTION_CHANGED"){
                floatingIncursionOpenerView?.redefineVisibility()
            }
        }
    }
}
