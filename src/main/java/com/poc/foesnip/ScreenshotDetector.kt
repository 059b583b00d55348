/*
 * Reads text from screen captures and turns it into overlay updates and stored records. treatImage
 * optionally crops the capture, enlarges it threefold, blacks out the configured mask bands and
 * scales it down again before running ML Kit Latin text recognition. The recognized text goes to
 * FoeGmImageAnalyzer, and the result decides which floating view to show, whether to run the snipe
 * computation, or whether to reset the collected state. The single-element arrays and maps are
 * handed by reference to the analyzer at construction. The analyzer writes into them, and this
 * class reads, persists and clears them. Database writes go through one single-thread scheduler,
 * so they run in submission order.
 */
package com.poc.foesnip

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Toast

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.poc.foesnip.database.AppDatabase
import com.poc.foesnip.database.GM
import com.poc.foesnip.database.Ressource
import com.poc.foesnip.database.Snip
import com.poc.foesnip.model.Fighter

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.ceil

/**
 * Call start after construction to load the saved fighters. Call stop to release the content
 * observer and the text recognizer.
 */
class ScreenshotDetector(
    private val context: Context, private val floatingControlService: FloatingControlService?
) {

    /**
     * Shared with the analyzer. It is cleared when an unprocessable screen is not a deposit
     * screen.
     */
    private val lastDetectedContributors = HashMap<Int, Int>()
    val lastDetectedFighter = HashMap<String, Fighter>()
    /**
     * Holds the fighters loaded by start. The same entries are also copied into
     * lastDetectedFighter.
     */
    val lastReferenceForFighter = HashMap<String, Fighter>()
    /**
     * Collected by the analyzer. unprocessableImage stores a copy of the values in the database,
     * then empties the map.
     */
    private val tresorerieMap = HashMap<String, Ressource>()
    /**
     * Single-element arrays act as mutable holders that the analyzer writes through. An empty
     * owner blocks every snip save in snipeMode.
     */
    private val currentOwner = Array(1) { "" }
    private val monumentNameArray = Array(1) { GM.NONE }
    /**
     * A value of -1 means the level is unknown. The second save branch of snipeMode requires it to
     * differ from -1.
     */
    val monumentLevelArray = Array(1) { -1 }
    private val currentProgressArray: Array<String> = Array(1) { "" }
    /**
     * Index 0 is maskStart, 1 is maskEnd, 2 is maskTop, 3 is the threshold inset, 4 is
     * maskAvailPfTop and 5 is maskAvailPfBottom. The same array instance is given to the analyzer,
     * so refreshMaskPosition updates both.
     */
    private val positionForMask: Array<Int> = Array(6) { 0 }
    /**
     * Set to true while a capture is being treated. It is cleared on completion, on any caught
     * exception, or when no recognition task starts.
     */
    var isProcessingAnImage = AtomicBoolean(false)
        private set
    /**
     * Set by notifyLevelUpdate and reset to false when an unprocessable screen clears the monument
     * state.
     */
    private var isLevelUpdated = AtomicBoolean(false)
    private val sharedPreferences = context.getSharedPreferences("foePictou_SP", Context.MODE_PRIVATE)
    private val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    /**
     * Only the current element value is passed to the analyzer, not the array itself.
     */
    private val hasReplacedUnit = Array(1) { 0 }
    val foeGmImageAnalyzer: FoeGmImageAnalyzer
    /**
     * Receives the elapsed time of each successful recognition.
     */
    private val meanComputer: MeanComputer = MeanComputer("treatImage")
    /**
     * Backed by one thread, so treasury and snip inserts run one at a time in the order they were
     * submitted.
     */
    private val inserter = Schedulers.from(Executors.newSingleThreadExecutor())

    /**
     * A stored value of 0 disables the related mask in applyMasks. The threshold falls back to 35
     * when unset.
     */
    fun refreshMaskPosition() {
        positionForMask[0] = sharedPreferences.getInt("maskStart", 0)
        positionForMask[1] = sharedPreferences.getInt("maskEnd", 0)
        positionForMask[2] = sharedPreferences.getInt("maskTop", 0)
        positionForMask[3] = sharedPreferences.getInt("MASK_THRESHOLD", 35)
        positionForMask[4] = sharedPreferences.getInt("maskAvailPfTop", 0)
        positionForMask[5] = sharedPreferences.getInt("maskAvailPfBottom", 0)
    }

    /**
     * The mask positions are loaded before the analyzer receives the array. With no service, the
     * analyzer gets a null database.
     */
    init {
        refreshMaskPosition()
        foeGmImageAnalyzer = FoeGmImageAnalyzer(hasReplacedUnit[0], positionForMask,
            monumentNameArray, tresorerieMap, monumentLevelArray, currentProgressArray,
            currentOwner, lastDetectedContributors, lastDetectedFighter,
            sharedPreferences, floatingControlService?.db, floatingControlService, isLevelUpdated)
    }

    /**
     * Fills both fighter maps from the JSON saved for MainActivity.CURRENT_WORLD.
     */
    fun start() {
        lastReferenceForFighter.putAll(loadHashMapFromSharedPreferences())
        lastDetectedFighter.putAll(lastReferenceForFighter)
        floatingControlService?.floatingTresorerieView?.initTresorerie()
    }

    private var contentObserver: ContentObserver? = null
    /**
     * Unregisters the observer only if one is set. It always closes the ML Kit client.
     */
    fun stop() {
        if (contentObserver != null) {
            context.contentResolver.unregisterContentObserver(contentObserver!!)
        }
        contentObserver = null
        recognizer.close()
    }

    /**
     * Keeps a full-height vertical band that starts at 23% of the width and is 54% of the width
     * wide. For a width of 1000, that is columns 230 to 769.
     */
    fun getCroppedBitmap(bitmap: Bitmap?): Bitmap? {
        val w = bitmap?.width
        val h = bitmap?.height
        return if (bitmap != null && h != null && w != null) Bitmap.createBitmap(
            bitmap, ceil(w * 0.23).toInt(), 0, ceil(w * 0.54).toInt(), h
        ) else null
    }

    /**
     * A null bitmap returns at once and leaves the processing flag untouched.
     */
    fun treatImage(bitmap: Bitmap?, isCropped: Boolean) {
        if (bitmap != null) {
            isProcessingAnImage.set(true)
            try {
                var resizedBitmap: Bitmap? = bitmap
                // Preprocessing runs only when the service exists and auto-fight is off. Otherwise
                // the raw capture goes to recognition.
                if (floatingControlService?.isAutoFightEnabled == false) {
                    // Crops only uncropped captures while masking is on. Otherwise it makes a
                    // same-size copy, so applyMasks never draws on the caller's bitmap.
                    val bitmapToUse = if (!isCropped && MeanComputer.APPLY_MASK) getCroppedBitmap(bitmap)
                    else Bitmap.createScaledBitmap(
                        bitmap,
                        bitmap.width,
                        bitmap.height,
                        true
                    )
                    resizedBitmap = applyMasks(bitmapToUse)
                    // A coefficient of 3 keeps the size. Lower values shrink it, with integer
                    // division done first: a width of 1080 at coefficient 2 becomes 1080/3*2 =
                    // 720.
                    val coeff = sharedPreferences.getInt("image_size_coeff", 3)
                    if (coeff < 3) {
                        resizedBitmap = Bitmap.createScaledBitmap(
                            resizedBitmap!!,
                            resizedBitmap.width / 3 * coeff,
                            resizedBitmap.height / 3 * coeff,
                            false
                        )
                    }
                }
                Log.i("capture size", "${resizedBitmap?.width} x ${resizedBitmap?.height}")
                val startTime = System.currentTimeMillis()
                // task is null only when preprocessing produced no bitmap.
                val task = resizedBitmap?.let {
                    val image = InputImage.fromBitmap(it, 0)
                    val result = recognizer.process(image)
                        .addOnSuccessListener { visionText ->
                            try {
                                val bm = it
                                Log.i("ScaleFinder BitmapSize is ${bm.width}", "x${bm.height}")
                                // If the service is null, the !! throws here, and the catch below
                                // records the exception. The scale values are only logged.
                                val scaleX = (bm.width.toFloat()
                                        / (floatingControlService?.screenWidth!!))
                                val scaleY = (bm.height.toFloat()
                                        / (floatingControlService.screenHeight))
                                Log.i("ScaleFinder scaleX", "$scaleX")
                                Log.i("ScaleFinder scaleY", "$scaleY")

                                // Measures the time from just before the recognition request to
                                // this success callback.
                                meanComputer.push(System.currentTimeMillis() - startTime)
                                foeGmImageAnalyzer.treat(visionText)
                                // The checks run in priority order: treasury, then confirmed Saint
                                // Patrick, then CBG or unconfirmed Saint Patrick, and otherwise
                                // the snipe computation. The capture delay is set to 333 here,
                                // against 888 for unprocessable screens.
                                if (foeGmImageAnalyzer.isProcessable()) {
                                    MeanComputer.IMAGE_CAPTURE_DELAY = 333
                                    if (foeGmImageAnalyzer.isTresorerie) {
                                        floatingControlService?.floatingIncursionOpenerView?.close()
                                        floatingControlService?.floatingTresorerieView?.displayTresorerieView()
                                    } else if (foeGmImageAnalyzer.isSaintPatrickEvent && foeGmImageAnalyzer.isPatrickForSure) {
                                        floatingControlService?.floatingSaintPatrickEvent?.displaySaintPatrick()
                                        floatingControlService?.floatingIncursionOpenerView?.close()
                                        floatingControlService?.floatingIncursionOpenerView?.setVisibility(
                                            View.GONE)
                                        floatingControlService?.floatingIncursion?.setVisibility(
                                            View.GONE)
                                        floatingControlService?.floatingArchLabelView?.hide()

                                    } else if (foeGmImageAnalyzer.isCbg || foeGmImageAnalyzer.isSaintPatrickEvent)
                                        floatingControlService?.floatingCbgView?.displayCbgView()
                                    else {
                                        snipeMode()
                                    }
                                } else {
                                    unprocessableImage(visionText)
                                }
                            } catch (e: Exception) {
                                // Clears the flag early. The completion listener clears it again
                                // in any case.
                                isProcessingAnImage.set(false)
                                e.printStackTrace()
                                FirebaseCrashlytics.getInstance().recordException(e)
                            }
                        }.addOnFailureListener { e ->
                            Log.e("erreur", "" + e)
                        }.addOnCompleteListener {
                            // Runs after both success and failure, so every started recognition
                            // ends the busy state.
                            isProcessingAnImage.set(false)
                        }
                    return@let result
                }
                // No recognition was started, so no listener will clear the flag.
                if (task == null) {
                    isProcessingAnImage.set(false)
                }
            } catch (e: Exception) {
                isProcessingAnImage.set(false)
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }

    /**
     * Restores the 888 delay and masking, and hides the CBG, Saint Patrick and treasury views.
     * Non-CBG text is logged for errors. Unless the text shows a deposit in progress, the
     * monument, contributor and treasury state is reset and the treasury is saved first.
     */
    fun unprocessableImage(visionText: Text) {
        MeanComputer.IMAGE_CAPTURE_DELAY = 888
        MeanComputer.APPLY_MASK = true
        floatingControlService?.floatingCbgView?.hideCbgView()
        floatingControlService?.floatingSaintPatrickEvent?.hideSaintPatrick()
        floatingControlService?.floatingTresorerieView?.hideTresorerieView()
        floatingControlService?.floatingIncursionOpenerView?.redefineVisibility()
        // Si l'analyseur n'a pas une pièce de territoire sous forme de CBG,
        // on clear le contenu des tampons de snipe général
        if (!(foeGmImageAnalyzer.isCbg)) {
            val resultText = visionText.text
            pushSourceError(resultText)
            if (!foeGmImageAnalyzer.containsUtiliser1Pf && !foeGmImageAnalyzer.containsAboutToDeposit) {
                lastDetectedContributors.clear()
                floatingControlService?.floatingGmContributionView?.clear()
                monumentNameArray[0] = GM.NONE
                monumentLevelArray[0] = -1
                currentProgressArray[0] = ""
                isLevelUpdated.set(false)
                if (!tresorerieMap.isEmpty()) {
                    // The ArrayList copy is taken before tresorerieMap.clear(), so the
                    // asynchronous insert keeps its values.
                    saveTresorerieAsync(ArrayList(tresorerieMap.values))
                }
                tresorerieMap.clear()
                foeGmImageAnalyzer.reinitWorldSelected()
            }
        }
    }

    /**
     * If the database or DAO is null, nothing is written. Otherwise the insert runs on inserter
     * and the toast is shown on the main thread. Errors are only printed.
     */
    fun saveTresorerieAsync(values: ArrayList<Ressource>) {
        AppDatabase.getInstance(context)?.ressourceDao()?.insertRessources(values)
            ?.subscribeOn(inserter)?.observeOn(AndroidSchedulers.mainThread())?.subscribe({
                Toast.makeText(
                    floatingControlService,
                    "Enregistrement de nouveaux éléments dans la trésorerie effectué",
                    Toast.LENGTH_LONG
                ).show()
            }) { t: Throwable ->
                t.printStackTrace()
            }
    }

    /**
     * Counts the successful computation, runs the snip computation and updates the contribution
     * view. The reward is read at estimatedPosition() - 1 of the rewards list, and the !! throws
     * if the service, view or list is null. For example, a reward of 120 against a totalToSecure
     * of 100 gives a gain of 20, and the snip is saved when the owner is known.
     */
    @SuppressLint("CheckResult")
    fun snipeMode() {

        floatingControlService?.floatingCbgView?.hideCbgView()
        floatingControlService?.floatingTresorerieView?.hideTresorerieView()
        val successfulCompute = sharedPreferences.getInt("successful_compute", 0)
        sharedPreferences.edit().putInt("successful_compute", successfulCompute + 1).apply()

        val shoot = foeGmImageAnalyzer.getSnipComputer()
        shoot.snip()
        val reward = floatingControlService
            ?.floatingGmContributionView
            ?.rewardsList
            ?.let { getRewardForPositionAt19(it,
                shoot.estimatedPosition() - 1, floatingControlService) }!!
        val gain = reward - shoot.totalToSecure()

        // Falls back to an empty world when none is selected.
        shoot.currentWorld = sharedPreferences.getString("SELECTED WORLD", "")!!

        // The first branch applies when the analyzer's text contains the positive cost to secure.
        // The second applies when the user has already spent exactly that cost and the level is
        // known.
        if (foeGmImageAnalyzer.contains(shoot.totalToSecure()) && shoot.totalToSecure() > 0) {
            if (gain > 0 && currentOwner[0].isNotEmpty()) {
                saveSnipAsync(reward, shoot)
            }
        } else if (shoot.totalToSecure() > 0 && shoot.totalToSecure() == shoot.getUserAlreadySpent()
            && gain > 0 && monumentLevelArray[0] != -1 && currentOwner[0].isNotEmpty()) {
            Log.i("LongRifle", "Already sniped by user !")
            saveSnipAsync(reward, shoot)
        }
        // Runs whether or not a snip was saved.
        floatingControlService?.floatingGmContributionView?.updateWith(shoot)
    }

    /**
     * Looks for an existing snip with the same owner, world, building, level and reward, and
     * inserts one only when the count is 0, so repeated detections produce one row. hasShooted is
     * set only then, so the toast appears only for a new insert. Running on inserter keeps the
     * find and insert of consecutive calls from interleaving.
     */
    @SuppressLint("CheckResult")
    fun saveSnipAsync(reward: Int, shoot: SnipComputer) {
        // Local copies of the current values, used by the async procedure
        val owner = currentOwner[0]
        // Read now, because unprocessableImage may reset these holders before the runnable runs.
        val gmName = monumentNameArray[0].shortName
        val level = monumentLevelArray[0]
        Completable.fromRunnable {
            try {
                val snip = Snip(
                    null,
                    owner,
                    shoot.currentWorld,
                    gmName,
                    level,
                    reward,
                    shoot.totalToSecure(),
                    reward,
                    System.currentTimeMillis(), true
                )
                // blockingGet waits on the inserter thread, not on the main thread.
                if (AppDatabase.getInstance(context)
                        ?.snipDao()
                        ?.find(
                            snip.owner!!, snip.world!!, snip.building!!,
                            snip.level!!, snip.reward!!
                        )?.blockingGet() == 0
                ) {
                    shoot.hasShooted = true
                    AppDatabase.getInstance(context)
                        ?.snipDao()
                        ?.insert(snip)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.subscribeOn(inserter)
            .observeOn(AndroidSchedulers.mainThread()).subscribe({
                // Written on the inserter thread and read here after completion.
                if (shoot.hasShooted) {
                    Toast.makeText(
                        floatingControlService,
                        "SNIPE ${owner} pour ${reward - shoot.totalToSecure()} PF",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }) { t: Throwable ->
                t.printStackTrace()
            }
    }


    /**
     * Enlarges the image threefold, paints the mask rectangles in those enlarged coordinates, and
     * may then scale it to twice the source size. For a 540x1080 source, the image becomes
     * 1620x3240, and start 200, end 1400, top 500 with threshold 35 give Rect(235, 535, 1365,
     * 3240). A null input throws at the !!, which treatImage catches.
     */
    fun applyMasks(bitmapToUse: Bitmap?): Bitmap? {
        var resizedBitmap = Bitmap.createScaledBitmap(
            bitmapToUse!!,
            bitmapToUse.width * 3,
            bitmapToUse.height * 3,
            false
        )
        if (MeanComputer.APPLY_MASK) {
            // Mask between maskStart and maskEnd, below maskTop
            if (resizedBitmap != null && positionForMask[0] != 0 && positionForMask[1] != 0 && positionForMask[2] != 0) {
                val paint = Paint()
                paint.style = Paint.Style.FILL
                paint.color = Color.BLACK
                paint.isAntiAlias = true
                val rectangle = Rect(
                    positionForMask[0] + positionForMask[3],
                    positionForMask[2] + positionForMask[3],
                    positionForMask[1] - positionForMask[3],
                    resizedBitmap.height
                )
                val c = Canvas(resizedBitmap)
                c.drawRect(rectangle, paint)
            }
            // Mask over the full width, between maskAvailPfTop and maskAvailPfBottom
            if (resizedBitmap != null && positionForMask[4] != 0 && positionForMask[5] != 0) {
                val paint = Paint()
                paint.style = Paint.Style.FILL
                paint.color = Color.BLACK
                paint.isAntiAlias = true
                val rectangle = Rect(
                    0,
                    positionForMask[4],
                    resizedBitmap.width,
                    positionForMask[5]
                )
                val c = Canvas(resizedBitmap)
                c.drawRect(rectangle, paint)
            }
        }
        // Scales down to twice the source size, and hides the information view, when masking is
        // off or when start, end, top and maskAvailPfTop are all nonzero. Otherwise the threefold
        // image is returned.
        if (!MeanComputer.APPLY_MASK || resizedBitmap != null && positionForMask[0] != 0 && positionForMask[1] != 0 && positionForMask[2] != 0 && positionForMask[4] != 0) {
            floatingControlService?.floatingInformationView?.hideInformation(Looper.getMainLooper())
            resizedBitmap = Bitmap.createScaledBitmap(
                resizedBitmap!!,
                bitmapToUse.width * 2,
                bitmapToUse.height * 2,
                false
            )
        }
        return resizedBitmap
    }

    /**
     * Only text containing "Utiliser 1 PF" or "Utiliser1 PF", ignoring case, is recorded. The
     * stored set is copied before any change, as Android requires. Up to 50 entries are added, and
     * once the set reaches 50 it is removed entirely instead.
     */
    fun pushSourceError(resultText: String) {
        try {
            if (resultText.contains("Utiliser 1 PF", true)
                || resultText.contains("Utiliser1 PF", true)
            ) {
                val set = HashSet(
                    sharedPreferences.getStringSet(
                        "parse_text_error_set",
                        HashSet()
                    )
                )
                if (set.size < 50) {
                    set.add(resultText)
                    sharedPreferences.edit().putStringSet(
                        "parse_text_error_set",
                        set
                    )
                        .apply()
                } else {
                    sharedPreferences.edit().remove("parse_text_error_set").apply()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Lets callers skip a capture while a previous one is still being recognized.
     */
    fun isProcessing(): Boolean {
        return isProcessingAnImage.get()
    }

    /**
     * Marks the level as updated until the next reset of the monument state.
     */
    fun notifyLevelUpdate() {
         isLevelUpdated.set(true)
    }

    /**
     * Stores the map as Gson JSON under "cbg" plus the current world. commit writes it
     * synchronously.
     */
    fun saveHashMapToSharedPreferences(map: HashMap<String, Fighter>) {
        val gson = Gson()
        val hashMapString = gson.toJson(map)
        sharedPreferences.edit().putString("cbg" + MainActivity.CURRENT_WORLD,
            hashMapString).commit()
    }

    /**
     * With no saved entry, fromJson receives null and returns null, so an empty map is returned.
     */
    fun loadHashMapFromSharedPreferences(): HashMap<String, Fighter> {
        val hashMapString = sharedPreferences.getString("cbg" + MainActivity.CURRENT_WORLD, null)
        val gson = Gson()
        val type = object : TypeToken<HashMap<String, Fighter>>() {}.type
        return gson.fromJson(hashMapString, type) ?: HashMap()
    }
}
