/*
 * Hosts the main tabbed screen and controls starting and stopping the floating capture service.
 * onCreate builds the database-backed player repository and session, sets up the pager, and
 * restores the selected world into the shared CURRENT_WORLD. The start button runs overlay
 * permission check, then service start, then screen-capture consent; the consent result is
 * broadcast with the display size, after which the activity either shows the mask dialog or
 * finishes. Preferences keys such as playerId, SELECTED WORLD and the mask values are shared
 * state: a missing playerId swaps the pager for the identity picker, whose choice onUserSelected
 * saves.
 */
package com.poc.foesnip

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Point
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.poc.foesnip.adapter.OptionsPagerAdapter
import com.poc.foesnip.database.AppDatabase
import com.poc.foesnip.database.Player
import com.poc.foesnip.database.PlayerWithWorlds
import com.poc.foesnip.database.World
import com.poc.foesnip.model.Guildou
import com.poc.foesnip.model.SessionManager
import com.poc.foesnip.repository.PlayerRepository
import com.poc.foesnip.update.UpdateManager
import com.poc.foesnip.views.alert.MaskRequiredDialog
import com.poc.foesnip.views.fragment.PlayerStatFragment
import com.poc.foesnip.views.fragment.ProfilFragment
import com.poc.foesnip.views.fragment.WhoAmIFragment
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class MainActivity : AppCompatActivity() {
    private lateinit var vpPager: LockableViewPager
    private lateinit var tabLayout: TabLayout
    private lateinit var pagerAdapter: OptionsPagerAdapter
    private lateinit var llStartStopButton: LinearLayout
    lateinit var sharedPreferences: SharedPreferences
    private val whoAmIFragment:WhoAmIFragment = WhoAmIFragment()
    val profilFragment:ProfilFragment = ProfilFragment()
    private lateinit var playerStatFragment: PlayerStatFragment
    lateinit var playerRepository: PlayerRepository
    lateinit var sessionManager: SessionManager
    private var updateManager: UpdateManager? = null

    /**
     * CURRENT_WORLD is process-wide mutable state, written in onCreate and reset to "-" in
     * onUserSelected; the two action strings are the broadcasts sent from onResume and onPause.
     */
    companion object {
        val TRESO_SQUARE = "TRESO_SQUARE"
        val TRESO_SQUARE_MIN_BOTTOM = "TRESO_SQUARE_MIN_BOTTOM"

        var CURRENT_WORLD: String = ""
        var MAIN_ACTIVITY_VISIBLE = "MAIN_ACTIVITY_VISIBLE"
            private set
        var MAIN_ACTIVITY_PAUSED = "MAIN_ACTIVITY_PAUSED"
            private set


        fun haveStoragePermission(context: Context): Boolean {
            return true
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The non-null assertion throws if the database instance cannot be obtained, before any
        // view is set up.
        val db = AppDatabase.getInstance(this)!!
        val playerDao = db.playerDao()
        val worldDao = db.worldDao()
        playerRepository = PlayerRepository(playerDao, worldDao)
        sessionManager=SessionManager()

        llStartStopButton = findViewById(R.id.buttonLayout)

        sharedPreferences = getSharedPreferences("foePictou_SP", Context.MODE_PRIVATE)

        // Must run before the next line and before initListeners, because pagerAdapter and vpPager
        // are lateinit and are first assigned here.
        setupTabsAndViewPager()
        playerStatFragment=pagerAdapter.getFragment(1) as PlayerStatFragment
        // A missing key yields "-", the same placeholder onUserSelected writes after clearing the
        // selection.
        CURRENT_WORLD = sharedPreferences.getString("SELECTED WORLD", "-")!!
        initListeners()
        // Opens the second page, the stats fragment fetched above, without a scroll animation.
        vpPager.setCurrentItem(1, false)



        // The stored counter is dropped entirely once it exceeds 1,000,000 rather than being
        // capped.
        if( sharedPreferences.getInt("successful_compute",0)>1000000){
            sharedPreferences.edit().remove("successful_compute").apply()
        }

            val rootView: View = findViewById(android.R.id.content)
            updateManager = UpdateManager(this,rootView)
            updateManager!!.checkForUpdate()
    }

    override fun onResume() {
        super.onResume()
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(Intent(MAIN_ACTIVITY_VISIBLE))
        displayWhoAmIIfPlayerIdUnset()
        // Loads the selected player off the main thread and starts the session on the main thread;
        // errors are only printed, leaving the previous session in place.
        AppDatabase.getInstance(this)?.playerDao()?.getSelectedPlayerWithWorlds()
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(
                {
                    sessionManager.startSession(it)
                    // The fragment may already be resumed before the query finishes, so onResume
                    // is called again to let it reread the fresh session; a fragment that is not
                    // resumed yet picks it up on its own resume.
                    if(playerStatFragment.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)){
                        playerStatFragment.onResume()
                    }
                },
                { error ->
                    error.printStackTrace()
                }
            )
    }

    fun displayWhoAmIIfPlayerIdUnset() {
        // Posting defers the check to the view's queue, so the fragment swap with commitNow runs
        // after the current lifecycle callback returns; -1 is the sentinel for no stored player.
        vpPager.post {
            if (sharedPreferences.getLong("playerId", -1) == -1L) {
                //WHO AM I
                displayWhoAmIFragment()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(MAIN_ACTIVITY_PAUSED))
    }

    fun setupTabsAndViewPager() {
        vpPager = findViewById(R.id.optionViewPager)
        pagerAdapter = OptionsPagerAdapter(supportFragmentManager,profilFragment, this)
        vpPager.adapter = pagerAdapter
        // With a limit of 2, pages up to two positions away from the current one are kept alive,
        // so the stats fragment held in playerStatFragment stays in place.
        vpPager.offscreenPageLimit = 2

        tabLayout = findViewById(R.id.tab_layout)
        tabLayout.setupWithViewPager(vpPager)

        vpPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                pagerAdapter.onPageSelected(position)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    /**
     * Registered as a property initializer so the launcher exists before the activity is started,
     * which the result API requires.
     */
    private val screenCaptureLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
            val bundle = Bundle()
            firebaseAnalytics.logEvent("start_snip", bundle)
            LocalBroadcastManager.getInstance(this)
                .sendBroadcast(buildScreenRecorderIntentForService(result))
            // The consent broadcast is sent first in both branches; the activity finishes only
            // when all mask values are set, otherwise it stays open behind the dialog.
            if(!maskApplied()){
                MaskRequiredDialog().show(supportFragmentManager,"customDialog")
            }else{
                finish()
            }
        }
    }

    /**
     * Normalises orientation so DISPLAY_X is always the longer side and DISPLAY_Y the shorter. For
     * example, a portrait 1080×2400 screen gives X=2400 and Y=1080, and a landscape 2400×1080
     * screen gives the same values. activityResult.data!! throws if consent returned no data.
     */
    fun buildScreenRecorderIntentForService(activityResult: ActivityResult): Intent {
        val display = windowManager?.defaultDisplay
        val displaySize = Point()
        // If the default display is null, the Point stays 0×0 and both extras are 0.
        display?.getRealSize(displaySize)
        val screenWidth = displaySize.x
        val screenHeight = displaySize.y
        val screenRecorderIntent = Intent("ON_SCREEN_RECORD_GRANTED")
        screenRecorderIntent.putExtra(Intent.EXTRA_INTENT, activityResult.data!!)
        screenRecorderIntent.putExtra(
            "DISPLAY_X",
            if (screenWidth < screenHeight) screenHeight else screenWidth
        )
        screenRecorderIntent.putExtra(
            "DISPLAY_Y",
            if (screenHeight > screenWidth) screenWidth else screenHeight
        )
        return screenRecorderIntent
    }

    fun initListeners() {
        findViewById<View?>(R.id.btn_start)?.setOnClickListener {
            // Without overlay permission the user is sent to settings; the return path goes
            // through onActivityResult with code 2.
            if (checkHasDrawOverlayPermissions()) {
                checkAndStartService()
            } else {
                navigateDrawPermissionSetting()
            }
        }
        findViewById<View?>(R.id.btn_stop)?.setOnClickListener {
            val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
            val bundle = Bundle()
            firebaseAnalytics.logEvent("stop_snip", bundle)
            // Stops the service by sending a start command carrying the stop action, not by
            // calling stopService.
            val stopIntent = Intent(this, FloatingControlService::class.java)
            stopIntent.action = "com.poc.foesnip.stopfloating.service"
            startService(stopIntent)
            finish()
        }
    }

    /**
     * A key that is missing or stored as 0 counts as unset, so all five values must be non-zero
     * for the mask to count as applied.
     */
    fun maskApplied():Boolean {
        return ( sharedPreferences.getInt("maskStart", 0)!=0 &&
                sharedPreferences.getInt("maskEnd", 0)!=0 &&
                sharedPreferences.getInt("maskTop", 0)!=0 &&
                sharedPreferences.getInt("maskAvailPfTop", 0)!=0 &&
                sharedPreferences.getInt("maskAvailPfBottom", 0)!=0)
    }

    /** PERMISSION OVERLAY */
    fun navigateDrawPermissionSetting() {
        val intent =
            Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName")
            )
        startActivityForResult(intent, 2)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Check which request code is matching
        when (requestCode) {
            // Runs whatever the settings screen returned; checkAndStartService rechecks the
            // permission, so a user who declined leaves nothing started.
            2 -> {
                checkAndStartService()
            }
            1234 -> {
                // The install permission query exists only from Android O, so on older versions
                // this result is ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Check if permission is granted after user returns
                    val hasInstallPermission = packageManager.canRequestPackageInstalls()
                    if (hasInstallPermission) {
                        // Permission granted, proceed with installation
                        updateManager?.proceedToInstallApk()
                    } else {
                        Snackbar.make(findViewById(android.R.id.content),
                            "L'accès aux installations d'APK n'a pas été accordé", Snackbar.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    fun checkAndStartService() {
        if (checkHasDrawOverlayPermissions()) {

                // The service is started before consent is requested, so it is already running
                // when the consent broadcast arrives.
                startService(Intent(this, FloatingControlService::class.java))

                val mediaProjectionManager =
                    (getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager)
                // Consent is asynchronous; the outcome arrives in screenCaptureLauncher's
                // callback.
                screenCaptureLauncher.launch(mediaProjectionManager.createScreenCaptureIntent())
                // Defaults to "ND" when no nickname is stored, so the server call is skipped only
                // for an explicitly stored empty string.
                val nickname = sharedPreferences.getString("nickname", "ND")!!
                callServerForSnipCount(nickname)
        }
    }

    fun checkHasDrawOverlayPermissions(): Boolean {
        return Settings.canDrawOverlays(this)
    }

    fun callServerForSnipCount(nickname: String) {
        if (nickname.isNotEmpty()) {
            // A plain background thread is used because blockingGet and network I/O must stay off
            // the main thread; failures are printed and swallowed.
            Thread {
                try {
                    val db = AppDatabase.getInstance(this)
                    // If the database or DAO is null, snipCount is null and the query string
                    // carries the text "null".
                    val snipCount = db?.snipDao()?.countAll()?.blockingGet()
                    val encodedNickname = URLEncoder.encode(nickname, "UTF-8")
                    val url = URL("${ServerSettings.appServer("https")}/FOESNIP/?v=56&nick=$encodedNickname&count=$snipCount")
                    val myConnection = url.openConnection() as HttpURLConnection
                    myConnection.setRequestProperty("User-Agent", "foesnip")
                    myConnection.connectTimeout = 5000
                    myConnection.requestMethod = "GET"
                    myConnection.setRequestProperty(
                        "Content-Type",
                        "application/x-www-form-urlencoded"
                    )
                    myConnection.connect()
                    // Reading the response code waits for the server's reply before the connection
                    // is closed; the value itself is discarded.
                    myConnection.responseCode
                    myConnection.disconnect()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }.start()
        }
    }

    fun getStatFragment(): PlayerStatFragment {
        return playerStatFragment
    }

    /**
     * Hides the buttons, tabs and pager and shows the identity picker in the container; commitNow
     * applies it synchronously, so a later onCancelWhoAmI can remove it right away.
     */
    fun displayWhoAmIFragment() {
        llStartStopButton.visibility = View.GONE
        tabLayout.visibility = View.GONE
        vpPager.visibility = View.GONE
        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        ft.replace(R.id.container, whoAmIFragment)
        ft.commitNow()
    }

    fun onCancelWhoAmI() {
        llStartStopButton.visibility = View.VISIBLE
        tabLayout.visibility = View.VISIBLE
        vpPager.visibility = View.VISIBLE
        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        ft.remove(whoAmIFragment)
        ft.commitNow()
    }

    /**
     * Builds one Player from the first entry and one World per entry, so an empty list throws on
     * first(), and a null name, playerId or world throws on the non-null assertions.
     */
    fun onUserSelected(values: List<Guildou>) {
        val player = Player(
            playerName = values.first().name!!,
            playerId = values.first().playerId!!
        )
        val worlds = mutableListOf<World>()
        for(guildou in values){
            worlds.add(World(uid = null, playerId = player.playerId,world = guildou.world!!,guildId = guildou.guildId))
        }
        val playerWithWorlds = PlayerWithWorlds(
            player = player,
            worlds = worlds
        )
        playerRepository.insertOrUpdate(playerWithWorlds)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                    sessionManager.startSession(it)
                profilFragment.edNickname?.setText(it.player.playerName)
                profilFragment.edNicknameFor19?.setText(it.player.playerName)
                playerStatFragment.userChanged()
                // commit writes the removal synchronously before CURRENT_WORLD is reset, so both
                // agree on "-".
                sharedPreferences.edit().remove("SELECTED WORLD").commit()
                CURRENT_WORLD = "-"
                sharedPreferences.edit().putLong("playerId",it.player.playerId).apply()
                var worldLetters = ""
                // World strings are concatenated and their characters sorted; for example worlds
                // "C", "A" and "B" give "ABC" in the worlds field.
                for(world in it.worlds){
                    worldLetters+=world.world
                }
                profilFragment.edWorlds?.setText(worldLetters.toCharArray().sorted().joinToString(""))
                // Restores the main views before notifying the stats fragment and broadcasting
                // ON_USER_SELECTED.
                onCancelWhoAmI()
                if(playerStatFragment.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)){
                    playerStatFragment.onResume()
                }
                LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(Intent("ON_USER_SELECTED"))
            },{
                    error -> error.printStackTrace() })
    }

}
