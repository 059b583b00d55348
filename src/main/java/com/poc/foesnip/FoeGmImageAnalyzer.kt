/*
 * Reads ML Kit OCR results from screenshots of a French-language game screen, decides which screen
 * is shown by matching keywords, and acts on it. `treat` calls `initialize` to reset per-frame
 * state and set the screen flags. It then dispatches to one path: in auto-fight mode it picks a
 * button and broadcasts a click request; otherwise it reads monument owners, contribution lists,
 * fighter tables, treasury stock or an event screen. Constructor arrays act as mutable one-slot
 * holders shared with the caller, and measured positions are written to SharedPreferences. `treat`
 * or `initialize` must run before any other member, because `visionText` and `resultText` are
 * lateinit.
 */
package com.poc.foesnip

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Rect
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.common.util.CollectionUtils
import com.google.mlkit.vision.text.Text
import com.poc.foesnip.database.AppDatabase
import com.poc.foesnip.database.GM
import com.poc.foesnip.database.RESSOURCES
import com.poc.foesnip.database.Ressource
import com.poc.foesnip.database.Reward
import com.poc.foesnip.events.PatrickTown
import com.poc.foesnip.model.Fighter
import com.poc.foesnip.views.fragment.ProfilFragment
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.IOException
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

/**
 * Each constructor array is read and written through index 0 or fixed indexes, so writes here are
 * seen by whoever passed the array in. The maps and `isLevelUpdated` are shared the same way.
 */
class FoeGmImageAnalyzer(private var justReplacedUnit: Int, private var maskPosition : Array<Int>, val grandsMonument: Array<GM>, private val tresorerieMap : HashMap<String, Ressource>, val grandsMonumentLevel : Array<Int>, private var currentProgressArray : Array<String>, val currentOwner : Array<String>, val lastDetectedContributors : HashMap<Int, Int>, private val lastDetectedFighters : HashMap<String, Fighter>, private val sharedPreferences : SharedPreferences, private val database : AppDatabase?, val service : FloatingControlService?, val isLevelUpdated : AtomicBoolean) {

    /**
     * Each value's name travels as a string extra in click broadcasts, so renaming one changes
     * what the receiver sees.
     */
    enum class ACTION {REWARD, BACK_TO_MAP, REPLACE_UNIT, ATTACK, FIGHT, JOURNAL, CANCEL}
    /**
     * Vertical bounds of the last "Utiliser … PF" line that `computeSnip` found; `contains` reads
     * them. `initialize` resets them to zero each frame.
     */
    private var bottom: Int = 0
    private var top: Int = 0
    lateinit var visionText: Text

    var remaining : Int = -1
        private set
    var currentProgress : String?= null
        private set
    private val visibleContributor = HashMap<Int, Int>()
    /**
     * Read once at construction, so a nickname changed later in preferences is not seen by this
     * instance.
     */
    private val userNickname = sharedPreferences.getString("nickname", null)
    var containsUtiliser1Pf : Boolean = false
        private set
    private var containsRecompense : Boolean = false
    private var containsGmOfOwner : Boolean = false
    var containsAboutToDeposit : Boolean = false
        private set
    var isCbg : Boolean = false
        private set
    var isTresorerie : Boolean = false
        private set
    var isSaintPatrickEvent : Boolean = false
        private set
    var isPatrickForSure : Boolean = false
        private set
    var toast : Toast?= null
    /**
     * True when the stored "worlds" string is exactly one character long; the "?" default is also
     * one character. `reinitWorldSelected` re-reads it, and the world-selection alert callbacks
     * set it to true.
     */
    var worldSelected = sharedPreferences.getString("worlds", "?")!!.length == 1
        private set
    /**
     * Zero means the treasury cell width has not been measured yet;
     * `determineSquareSizeIfNecessary` fills it in and persists it.
     */
    private var tresorerieSquare = sharedPreferences.getInt(MainActivity.TRESO_SQUARE, 0)

    /**
     * Lowest allowed bottom edge for a treasury number, derived from the "Cuivre" label; zero
     * until that label has been seen.
     */
    private var tresorerieSquareMinBottom = sharedPreferences.getInt(MainActivity.TRESO_SQUARE_MIN_BOTTOM, 0)
    lateinit var resultText : String

    /**
     * Resets per-frame results and recomputes the screen-kind flags from the full OCR text. When
     * auto-fight is enabled, the flags are not recomputed and keep their values from the last
     * frame analysed without auto-fight.
     */
    fun initialize(visionText : Text) {
        this.visionText = visionText
        resultText = visionText.text
        currentProgress = null
        visibleContributor.clear()
        remaining = -1
        bottom = 0
        top = 0
        if (service?.isAutoFightEnabled != true) {
            this.isSaintPatrickEvent =
                resultText.contains("Voir les prix", true) && sharedPreferences.getBoolean(
                    ProfilFragment.OPTION_SAINT_PATRICK, true)
            // Accepts several OCR spellings of the contribute button: with and without the space,
            // "1" or "10", and a lowercase o read in place of the zero.
            containsUtiliser1Pf = resultText.contains("Utiliser 1 PF", true)
                    || resultText.contains("Utiliser1 PF", true)
                    || resultText.contains("Utiliser10 PF", true)
                    || resultText.contains("Utiliser 10 PF", true)
                    || resultText.contains("Utiliser 1o PF", true)
                    || resultText.contains("Utiliser 1o PF", true)

            containsRecompense = resultText.contains("Récompense", true)
            containsGmOfOwner = resultText.contains("Grands monuments de", true)
            // Any of three confirmation-dialog phrases marks that a deposit is about to be made.
            containsAboutToDeposit = resultText.contains("contribuer avec", true) || resultText.contains("confirmer l'achat", true) || resultText.contains("sur le point", true)

            // All three words must be present, which separates this screen from others that
            // mention only battles.
            isCbg = resultText.contains("batailles", true) && resultText.contains("Activité", true) && resultText.contains("champs", true)
            Log.i("eeeee", resultText)
            // Never true on a battle screen. It needs either the treasury heading, or "trésorerie"
            // plus any resource display name. It also needs a case-sensitive "Niveau", and either
            // "Profil" or "Donner de".
            isTresorerie = !isCbg && ((resultText.contains("La trésorerie de la guilde", true)
                    || (resultText.contains("trésorerie", true)
                    && RESSOURCES.values()
                .any { resultText.contains(it.displayName) })) && resultText.contains("Niveau") && ( resultText.contains("Profil", true) || resultText.contains("Donner de", true) ))
        }
    }

    /**
     * Returns this so calls can be chained. Any exception thrown below is printed and swallowed,
     * so updates already made to shared arrays, maps or preferences during that frame are kept.
     */
    fun treat(visionText: Text) : FoeGmImageAnalyzer {
        initialize(visionText)
        try {
            this.visionText = visionText
            // An ordered if/else chain: the first matching screen wins. Screens that share words,
            // such as the several containing "Bataille auto", are told apart by branch order and
            // by the `justReplacedUnit` counter.
            if( service?.isAutoFightEnabled == true ) {
                // A province screen showing an hh:mm:ss timer, for example "01:23:45", ends
                // auto-fight.
                if(resultText.contains("Province") && Regex("\\b\\d{2}:\\d{2}:\\d{2}\\b").containsMatchIn(resultText)){
                    Log.i("CBGauto", "will stop auto fight $resultText")
                    service.stopAutoFight()
                } else if(resultText.contains("Cette province est verrouillée", true) && resultText.contains("savoir", true)) {
                    service.stopAutoFight()
                } else if(resultText.contains("Cette province a été marquée", true) && resultText.contains("Annuler", true)) {
                    service.stopAutoFight()
                } else if(resultText.contains("souhaitez-vous réellement abandonner", true) && resultText.contains("Annuler", true)) {
                    // When no line contains the label, the function returns null and no click is
                    // sent.
                    findRectangleHaving("Annuler")?.let {
                        broadcastClickRequest(it, ACTION.CANCEL)}
                } else if(resultText.contains("dépenser des Diamants", true) && resultText.contains("Journal", true)) {
                    findRectangleHaving("Journal")?.let { broadcastClickRequest(it, ACTION.JOURNAL) }
                } else if(resultText.contains("Vitesse", true) && resultText.contains("Résultats", true)) {
                    findRectangleHaving("Résultats")?.let {
                        broadcastClickRequest(it,
                            ACTION.REWARD
                        )
                    }
                } else if(resultText.contains("automatique pour vous", true) && resultText.contains("Bataille automatique", true)) {
                    findRectangleHaving("Bataille automatique")?.let {
                        broadcastClickRequest(it,
                            ACTION.REWARD
                        )
                    }
                } else if(resultText.contains("Bataille auto", true) && resultText.contains("Remplacer les", true) && justReplacedUnit < 2) {
                    if(justReplacedUnit == 0) {
                        justReplacedUnit += 1
                        Log.i("CBGauto", "will click on remplacer les")
                        findRectangleHaving("Remplacer les")?.let { broadcastClickRequest(it, ACTION.REPLACE_UNIT) }
                    } else if(justReplacedUnit == 1) {
                        justReplacedUnit += 1
                        Log.i("CBGauto", "will click on bataille auto")
                        findRectangleHaving("Bataille auto")?.let { broadcastClickRequest(it, ACTION.FIGHT) }
                    }

                } else if(resultText.contains("Bataille auto", true) && (resultText.contains("Bataille suivante", true) || justReplacedUnit > 1 || resultText.contains("Passer ce tour", true))) {
                    // Resetting to 0 lets the next replace-units screen start the two-step
                    // sequence again.
                    justReplacedUnit = 0
                    Log.i("CBGauto", "will click on bataille suivante")
                    findRectangleHaving("Bataille auto")?.let { broadcastClickRequest(it, ACTION.FIGHT) }
                } else if(resultText.contains("Récompense", true) && resultText.contains("Vous avez", true)) {
                    // Clicking the journal makes `broadcastClickRequest` set the counter to -1
                    // after sending.
                    justReplacedUnit = 0
                    Log.i("CBGauto", "will click on journal")
                    findRectangleHaving("Journal")?.let { broadcastClickRequest(it, ACTION.JOURNAL) }
                } else if(resultText.contains("Retour aux champs", true) && resultText.contains("Victoire", true)) {
                    justReplacedUnit = 0
                    Log.i("CBGauto", "will click on retour aux champs")
                    findRectangleHaving("Retour aux champs")?.let { broadcastClickRequest(it, ACTION.BACK_TO_MAP) }
                } else if(resultText.contains("défaite", true)) {
                    justReplacedUnit = 0
                    service.stopAutoFight()
                } else if(resultText.contains("Attaquer", true) && resultText.contains("Détails", true)) {
                    justReplacedUnit = 0
                    Log.i("CBGauto", "will click on attack")
                    findRectangleHaving("Attaquer")?.let { broadcastClickRequest(it, ACTION.ATTACK) }
                } else if(resultText.contains("Défendre", true) && resultText.contains("Détails", true)) {
                    justReplacedUnit = 0
                    Log.i("CBGauto", "will click on Défendre")
                    findRectangleHaving("Défendre")?.let { broadcastClickRequest(it, ACTION.ATTACK) }
                }

            } else if (containsGmOfOwner) {
                // Owner detection takes priority over every non-auto-fight path below.
                detectGmOwner()
            } else if (containsUtiliser1Pf && !containsRecompense) {
                // Contributions are read only while the contribute button is visible and no reward
                // text is shown.
                computeSnip()
            } else if (isCbg && sharedPreferences.getBoolean(ProfilFragment.OPTION_CBG, true)) {
                if (!MeanComputer.APPLY_MASK) {
                    Log.i("javaClass", resultText)
                }
                // The raw text is logged only when `MeanComputer.APPLY_MASK` was already false;
                // the flag is then cleared on battle, treasury and event screens.
                MeanComputer.APPLY_MASK = false
                // Province overviews and the world-selection screen are skipped, so fighters are
                // read only from the ranking view.
                if (!resultText.contains("Provinces") && !resultText.contains("Sélection du monde", true)) {
                    if(worldSelected) {
                        detectFighters()
                    } else {
                    // The callback flips `worldSelected`, so a later frame proceeds to
                    // `detectFighters`.
                    service?.displayWorldSelectionAlert {worldSelected = true}
                    }
                }
            } else if (isTresorerie && sharedPreferences.getBoolean(ProfilFragment.OPTION_TRESO, false)) {
                MeanComputer.APPLY_MASK = false
                detectTresorerie()
            } else if (isSaintPatrickEvent) {
                MeanComputer.APPLY_MASK = false
                // Confirmed only when "<currentMode> suivant" and "Continuer" both appear,
                // ignoring case.
                isPatrickForSure = resultText.contains(PatrickTown.currentMode + " suivant", true) && resultText.contains("Continuer", true)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return this
    }

    /**
     * Scans every OCR line once. Each line passes through the monument-name, progress, level and
     * available-points detectors, and mask positions are recorded the first time they are seen.
     * Lines of the form "N Points Forge" are parsed into contributor amounts keyed by rank. The
     * results go both into this frame's `visibleContributor` and into the shared
     * `lastDetectedContributors`.
     */
    @Throws(IOException::class)
    fun computeSnip() {
        Log.i("javaClass", resultText)
        sharedPreferences.edit().putString("last_scan_result", resultText).apply()
        for (a in visionText.textBlocks.indices) {
            for (i in visionText.textBlocks[a].lines.indices) {
                val lineText = visionText.textBlocks[a].lines[i].text
                detectMonumentName(lineText)
                computeProgressAndRemaining(lineText)
                detectCurrentLevel(visionText, lineText)
                detectAvailablePfMask(lineText, visionText.textBlocks[a].lines[i])
                // `maskPosition[2]` is set only while still 0, so the first matching frame fixes
                // it and persists it as "maskTop".
                if (maskPosition[2] == 0 && (lineText.contains("Utiliser 1 PF") || lineText.contains("Utiliser 10 PF") || lineText.contains("Utiliser1 PF"))) {
                    maskPosition[2] = visionText.textBlocks[a].lines[i].boundingBox?.bottom ?: 0
                    sharedPreferences.edit().putInt("maskTop", maskPosition[2]).apply()
                }
                // Unlike the mask, `bottom` and `top` are overwritten on every matching line, so
                // the last matching line in scan order wins.
                if(lineText.contains("Utiliser 1 PF") || lineText.contains("Utiliser 10 PF") || lineText.contains("Utiliser1 PF")) {
                    bottom = visionText.textBlocks[a].lines[i].boundingBox?.bottom ?: 0
                    top = visionText.textBlocks[a].lines[i].boundingBox?.top ?: 0
                }
                // Singular or plural, with or without leading text. The two ".*" patterns also
                // cover the bare forms.
                if (lineText.matches(Regex("[0-9]+ Points Forge"))
                    || lineText.matches(Regex("[0-9]+ Point Forge"))  || lineText.matches(Regex(".*[0-9]+ Points Forge")) || lineText.matches(
                        Regex(".*[0-9]+ Point Forge")
                    )
                ) {
                    Log.i("LINETEXT", lineText)
                    var position = 0
                    val splitted = lineText.split(" ")
                    // The amount is the third token from the end. For example, "Joueur 120 Points
                    // Forge" splits into four tokens, and index 1 gives 120. A non-numeric token
                    // throws here, and `treat`'s catch ends the scan for the frame.
                    val amountDeposited = splitted[splitted.size - 3].trim().toInt()
                    for (b in visionText.textBlocks.indices) {
                        // Blocks whose top lies within 35 px of this block's top count as the same
                        // row.
                        if (visionText.textBlocks[b].boundingBox!!.top >= visionText.textBlocks[a].boundingBox!!.top - 35 && visionText.textBlocks[b].boundingBox!!.top <= visionText.textBlocks[a].boundingBox!!.top + 35) {
                            // A first line holding 1 to 99, without a leading zero, is taken as
                            // the rank.
                            if (visionText.textBlocks[b].lines[0].text.matches(Regex("^[1-9][0-9]?$"))) {
                                position = visionText.textBlocks[b].lines[0].text.toInt()
                                // The rank's right edge becomes the mask start, saved once as
                                // "maskStart".
                                if (maskPosition[0] == 0) {
                                    maskPosition[0] = visionText.textBlocks[b].lines[0].boundingBox?.right ?: 0
                                    sharedPreferences.edit().putInt("maskStart", maskPosition[0]).apply()
                                }
                            }
                        }
                        if (visionText.textBlocks[b].boundingBox!!.top >= visionText.textBlocks[a].boundingBox!!.top - 35 && visionText.textBlocks[b].boundingBox!!.top <= visionText.textBlocks[a].boundingBox!!.top + 35) {
                            // A row containing the user's nickname has its rank shifted to 666
                            // minus the rank. For example, rank 3 becomes 663. The shift applies
                            // to whatever rank was found earlier in this loop over b; if the
                            // nickname block comes first, the rank found later overwrites 666.
                            if (visionText.textBlocks[b].lines[0].text.contains(userNickname.toString(), true)) {
                                position = 666 - position
                                if (maskPosition[1] == 0) {
                                    maskPosition[1] = visionText.textBlocks[b].lines[0].boundingBox?.left ?: 0
                                    sharedPreferences.edit().putInt("maskEnd", maskPosition[1]).apply()
                                }
                            }
                        }

                    }
                    // When no rank block is found in the row, the key stays 0 (or 666). Rows
                    // sharing a key overwrite each other.
                    visibleContributor[position] = amountDeposited
                    lastDetectedContributors[position] = amountDeposited
                }
            }
        }

        // Keys above 500, which in this class come only from the nickname shift, are copied from
        // the shared map. This keeps that entry in the current frame even when its row is not
        // visible.
        for( (k,v)  in lastDetectedContributors) {
            if(k > 500) {
                visibleContributor[k] = v
            }
        }
    }

    /**
     * Sends a click only when a service exists and auto-fight is enabled. A JOURNAL click sets the
     * counter to -1 after sending. The next call that finds -1 sends nothing and resets the
     * counter to 0. Branches in `treat` that set the counter to 0 before calling cancel that skip.
     */
    fun broadcastClickRequest(rect: Rect, action: ACTION) {
        service?.let {
            if( it.isAutoFightEnabled ) {
                if(justReplacedUnit != -1) {
                    if(action == ACTION.JOURNAL) {
                        justReplacedUnit = -1
                    }
                    val minX = rect.exactCenterX()
                    val maxX = rect.right
                    val minY = rect.top
                    val maxY = rect.bottom
                    // The click point is offset from the box centre by -10..50 px horizontally and
                    // -20..20 px vertically. For example, centre (100, 200) gives x in 90..150 and
                    // y in 180..220.
                    val randomX = rect.exactCenterX() + ((-10..50).random())
                    val randomY = rect.exactCenterY() + ((-20..20).random())
                    println("Random X: $randomX, Random Y: $randomY from $minX, $maxX, $minY, $maxY")
                    // Coordinates are sent as Float extras. LocalBroadcastManager delivers only to
                    // receivers registered in this app process.
                    val clickIntent = Intent(FloatingControlService.CLICK_REQUEST).apply {
                        putExtra(FloatingControlService.COORDINATE_X, randomX)
                        putExtra(FloatingControlService.COORDINATE_Y, randomY)
                        putExtra(FloatingControlService.ACTION, action.name)
                    }
                    LocalBroadcastManager.getInstance(it).sendBroadcast(clickIntent)
                } else {
                    justReplacedUnit = 0;
                }
            }

        }
    }

    /**
     * Returns the box of the first line, in block order, that contains the text, ignoring case. A
     * matching single element (word) is preferred. For a multi-word target such as "Bataille
     * auto", no single element contains it, so the whole line's box is returned.
     */
    fun findRectangleHaving(textToFind: String) : Rect?{
        for (a in visionText.textBlocks.indices) {
            for (i in visionText.textBlocks[a].lines.indices) {
                val lineText = visionText.textBlocks[a].lines[i].text

                if (lineText.contains(textToFind, true)) {
                    for (j in visionText.textBlocks[a].lines[i].elements.indices) {
                        if (visionText.textBlocks[a].lines[i].elements[j].text.contains(textToFind, true)) {
                            Log.i("RECTANGLE for $textToFind", visionText.textBlocks[a].lines[i].elements[j].text)
                            return visionText.textBlocks[a].lines[i].elements[j].boundingBox
                        }
                    }
                    Log.i("RECTANGLE for $textToFind", visionText.textBlocks[a].lines[i].text)
                    return visionText.textBlocks[a].lines[i].boundingBox
                }
            }
        }
        return null
    }

    /**
     * Measures the cell size first. Stock is read only on the treasury overview or the donation
     * view, and only while the floating view reports resources still missing.
     */
    fun detectTresorerie() {
        this.determineSquareSizeIfNecessary()
        Log.i(javaClass.name, "worldSelected = " + worldSelected)
        if (resultText.contains("La trésorerie de la guilde") || resultText.contains("Donner de votre", true)) {
            if(worldSelected) {
                if( service?.floatingTresorerieView?.hasMissingTresorerie() == true) {
                    this.fetchStock()
                }
                Log.i("javaClass", resultText)
            } else {
                service?.displayWorldSelectionAlert { worldSelected = true }
            }
        }
    }

    /**
     * For each line naming a resource that is still unfound and not yet in `tresorerieMap`, looks
     * for an integer just under the label, inside one cell width and above
     * `tresorerieSquareMinBottom`. The first parseable integer is stored. Each stored resource is
     * then removed from the floating view's unfound list, and the view is notified.
     */
    fun fetchStock() {
        // Returns without reading anything while the cell width is unmeasured.
        if(tresorerieSquare == 0 || resultText.contains("Sélection du monde", true))
            return
        val world = sharedPreferences.getString("SELECTED WORLD", "")
        for(a in visionText.textBlocks.indices) {
            for(i in visionText.textBlocks[a].lines.indices) {
                val ressourceTextLine = visionText.textBlocks[a].lines[i]
                val name = ressourceTextLine.text
                val foundRessource = ArrayList<Ressource>()
                // An exact accent- and case-insensitive match is preferred. Otherwise the first
                // enum value whose name occurs inside the line is used, so enum order decides
                // which name wins when names overlap.
                val ressourceFound = RESSOURCES.values().firstOrNull { unaccent(name.lowercase(Locale.ROOT)) == unaccent(it.displayName.lowercase(
                    Locale.ROOT)) } ?: RESSOURCES.values().firstOrNull { unaccent(name.lowercase(Locale.ROOT)).contains(unaccent(it.displayName.lowercase(
                    Locale.ROOT))) }
                ressourceFound?.let {ressource ->
                    if (service?.floatingTresorerieView?.unfoundTresoList!!.any { it.name == ressource.shortName } &&
                        tresorerieMap[ressource.shortName] == null) {
                        for(b in visionText.textBlocks.indices) {
                            if (tresorerieMap[ressource.shortName] != null ) {
                                break
                            }
                            for(c in visionText.textBlocks[b].lines.indices) {
                                if (tresorerieMap[ressource.shortName] != null) {
                                    break
                                }
                                val textLine = visionText.textBlocks[b].lines[c]
                                // Example: label left 100, bottom 300, cell width 150. A candidate
                                // needs top > 300, left > 100, right < 250, and bottom below the
                                // stored limit. While that limit is 0, every candidate is
                                // rejected.
                                if(
                                    (textLine.boundingBox!!.top > ressourceTextLine.boundingBox!!.bottom
                                            && textLine.boundingBox!!.right < ressourceTextLine.boundingBox!!.left + tresorerieSquare
                                            && textLine.boundingBox!!.left > ressourceTextLine.boundingBox!!.left)
                                    && textLine.boundingBox!!.bottom < tresorerieSquareMinBottom)
                                {
                                    // Non-numeric lines throw in `toInt` and are ignored, so the
                                    // search goes on to the next line.
                                    try {
                                        // Writing into `tresorerieMap` is what stops both inner
                                        // loops, through the null checks at their tops.
                                        foundRessource.add(Ressource(null, world!!, ressource.shortName, textLine.text.toInt(), ereId = ressource.ereId).also{tresorerieMap[ressource.shortName] = it})
                                        Log.i(javaClass.name, "Added ${ressource.shortName} -> ${textLine.text.toInt()}")
                                    } catch (e : Exception){}
                                }
                            }
                        }
                    }
                }
                if(foundRessource.isNotEmpty()) {
                    for (ressource in foundRessource) {
                        // Removes one matching unfound entry per resource found in this line.
                        val iterator = service?.floatingTresorerieView?.unfoundTresoList?.iterator()
                        while (iterator?.hasNext() == true) {
                            if(iterator.next().name == ressource.name) {
                                iterator?.remove()
                                break
                            }
                        }
                    }
                    service?.floatingTresorerieView?.onTresorerieItemDetected()
                }
            }
        }
    }

    /**
     * Runs until both measurements are known. The cell width is the horizontal distance between
     * the centres of the "Tissu" and "Bois d…" labels. The bottom limit is the "Cuivre" label's
     * top plus that width. Example: centres 200 and 350 give 150; a Cuivre top of 500 gives 650.
     */
    fun determineSquareSizeIfNecessary() {
        if(tresorerieSquare != 0 && tresorerieSquareMinBottom != 0) {
            return
        }
        var tissuBox : Rect? = null
        var ebenBox : Rect? = null
        var cuivreBox : Rect? = null
        for(a in visionText.textBlocks.indices) {
            for (i in visionText.textBlocks[a].lines.indices) {
                val textLine = visionText.textBlocks[a].lines[i]
                // "Tissu" must match the whole line, while the other two labels only need to be
                // contained. A later match overwrites an earlier one until all three are found.
                if (textLine.text.equals("Tissu", true)) {
                    tissuBox = textLine.boundingBox
                } else if (textLine.text.contains("Bois d", true)) {
                    ebenBox = textLine.boundingBox
                } else if (textLine.text.contains("Cuivre", true)) {
                    cuivreBox = textLine.boundingBox
                }
                if (tissuBox != null && ebenBox != null && cuivreBox != null) {
                    break
                }
            }
            if (tissuBox != null && ebenBox != null && cuivreBox != null) {
                break
            }
        }

        // Without "Cuivre", the width is saved but the limit stays 0, so this method runs again on
        // later frames.
        if(tissuBox != null && ebenBox != null) {
            tresorerieSquare = ebenBox.centerX() - tissuBox.centerX()
            Log.i(javaClass.name, "tresoSquare width is " + tresorerieSquare)
            sharedPreferences.edit().putInt(MainActivity.TRESO_SQUARE, tresorerieSquare).apply()
            cuivreBox?.let {
                tresorerieSquareMinBottom = it.top + tresorerieSquare
                sharedPreferences.edit().putInt(MainActivity.TRESO_SQUARE_MIN_BOTTOM, tresorerieSquareMinBottom).apply()
            }
        }
    }

    /**
     * Reads a ranking table. A first pass finds the column headers; a second pass treats each "N."
     * line as a row. For each row it collects the name, negotiation and battle counts from lines
     * in that row's band, merging them with the fighter previously stored under the same key.
     */
    fun detectFighters() {
        // Screens containing any of these words are skipped.
        if(visionText.text.contains("Visiter") ||
            visionText.text.contains("Guilde") ||
            visionText.text.contains("Ajout")) {
            return
        }
        var negoLeft : Int ?= null
        var negoEnd : Int ?= null
        var negoBottom : Int ?= null
        var fightStart : Int ?= null
        var fightEnd : Int ?= null
        var rangLabelStart : Int ?= null
        var rangLabelEnd : Int ?= null
        for(a in visionText.textBlocks.indices) {
            for (i in visionText.textBlocks[a].lines.indices) {
                val textLine = visionText.textBlocks[a].lines[i]
                if(textLine.text.equals("négociations", true)) {
                    negoLeft = textLine.boundingBox?.left
                    negoEnd = textLine.boundingBox?.right
                    negoBottom = textLine.boundingBox?.bottom
                }
                if(textLine.text.equals("Batailles", true)) {
                    fightStart = textLine.boundingBox?.left
                    fightEnd = textLine.boundingBox?.right
                }
                if(textLine.text.equals("Rang", true)) {
                    rangLabelStart = textLine.boundingBox?.left
                    rangLabelEnd = textLine.boundingBox?.right
                }
            }
        }
        for(a in visionText.textBlocks.indices) {
            for (i in visionText.textBlocks[a].lines.indices) {
                val textLine = visionText.textBlocks[a].lines[i]
                val currentLetter = textLine.text
                // A rank line is digits followed by a dot, such as "12.".
                if(currentLetter.matches(Regex("^\\d+\\.\$"))) {
                    // Example: box top 100, bottom 130 becomes 80..150. Half of the height 70 (35)
                    // is then added on each side, giving 45..185.
                    var rowBottom = textLine.boundingBox!!.bottom + 20
                    var rowTop = textLine.boundingBox!!.top - 20
                    val h = (rowBottom - rowTop) / 2
                    rowBottom += h
                    rowTop -= h
                    val fighter  = Fighter()
                    fighter.position = currentLetter
                    // ICI FOR TOUT LES TEXTES de la ligne
                    for(b in visionText.textBlocks.indices) {
                        for(c in visionText.textBlocks[b].lines.indices) {
                            val currentLine = visionText.textBlocks[b].lines[c]
                            val currentText = currentLine.text
                            if(currentText == currentLetter) {
                                continue
                            }
                            // Keeps lines between the Rang label's left and the Batailles header's
                            // right, not above the negotiations header, and inside the row band.
                            // If any header was missing, `!!` throws outside the inner try, and
                            // `treat`'s catch ends the scan.
                            if(currentLine.boundingBox!!.left >= rangLabelStart!! && currentLine.boundingBox!!.bottom >= negoBottom!! &&  currentLine.boundingBox!!.right <= fightEnd!! && currentLine.boundingBox!!.bottom <= rowBottom && currentLine.boundingBox!!.top >= rowTop) {
                                Log.i("POPOPOPO", "$currentLetter $currentText")
                                try {
                                    // The name column lies strictly between the Rang label's left
                                    // and the negotiations header's left. Only the first such text
                                    // is kept, with accents removed.
                                    if(currentLine.boundingBox!!.left > rangLabelStart!! && currentLine.boundingBox!!.right < negoLeft!!) {
                                        Log.i("surname","STAAAAAAART " + currentLine.boundingBox!!.left)
                                        if(fighter.name == null) fighter.name = unaccent(currentText)
                                    }

                                    // The previous fighter is looked up by `trickedName`, with ""
                                    // as the fallback key. When none is stored, a fresh `Fighter`
                                    // supplies the earlier values.
                                    val trickedName = fighter.trickedName() ?: ""
                                    val previousFighter = lastDetectedFighters[trickedName] ?: Fighter()
                                    if(currentLine.boundingBox!!.left >= negoLeft!!) {
                                        if(currentLine.boundingBox!!.right <= negoEnd!!) {
                                            // Counts under 10 never drop below the stored value,
                                            // while counts of 10 or more are taken as read. For
                                            // example, read 3 with stored 7 gives 7, and read 15
                                            // gives 15. Non-numeric text throws here and is caught
                                            // just below.
                                            fighter.nego = if(currentText.toInt() < 10) max(currentText.toInt(), previousFighter.nego) else currentText.toInt()
                                        } else {
                                            fighter.nego = previousFighter.nego
                                        }
                                    } else {
                                        fighter.nego = previousFighter.nego
                                    }
                                    if(currentLine.boundingBox!!.left >= fightStart!!) {
                                        if(currentLine.boundingBox!!.right <= fightEnd!!) {
                                           fighter.fight = if(currentText.toInt() < 10) max(currentText.toInt(), previousFighter.fight) else currentText.toInt()
                                        } else {
                                            fighter.fight = previousFighter.fight
                                        }
                                    } else {
                                        fighter.fight = previousFighter.fight
                                    }

                                    // The same `Fighter` object is stored each time, so later
                                    // lines in the band keep updating the stored entry. Keys
                                    // shorter than four characters are never stored.
                                    if(fighter.isFullyFilled() && trickedName.length >= 4) {
                                        lastDetectedFighters[trickedName] = fighter
                                    }
                                } catch (exception: Exception) {
                                    exception.printStackTrace()}
                            }
                        }
                    }
                }
            }
        }
        // Logs all known fighters, ordered by battles plus negotiations, highest first.
        Log.i(javaClass.name, "FIGHTER[" + lastDetectedFighters.size + "] " + lastDetectedFighters.values.sortedBy { it.fight + it.nego }.reversed().toFighterRepresentation())
    }

    /**
     * Reads the owner name from the text after the prefix's length, so the prefix is expected at
     * the start of the line. Only a change of owner triggers work. For owners other than the user,
     * it counts stored snips for the selected world over the last 30 days and shows the count in a
     * toast at the top end, cancelling any earlier toast.
     */
    fun detectGmOwner() {
        val prefix = "Grands monuments de "
        for (a in visionText.textBlocks.indices) {
            for (i in visionText.textBlocks[a].lines.indices) {
                val lineText = visionText.textBlocks[a].lines[i].text
                if (lineText.contains(prefix, true)) {
                    if(currentOwner[0] != lineText.substring(prefix.length)) {
                        currentOwner[0] = lineText.substring(prefix.length)
                        Log.i("LINETEXT", "Current owner is ===> " + currentOwner[0])
                        if(currentOwner[0] != userNickname) {
                            val timeStart = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30)
                            // `service` must be non-null here; `!!` throws otherwise and `treat`
                            // catches it. The query runs on the IO scheduler, the toast is shown
                            // on the main thread, and errors end the stream silently.
                            AppDatabase.getInstance(service!!)?.snipDao()?.countSnipFor(currentOwner[0], sharedPreferences.getString("SELECTED WORLD", "")!!, timeStart)?.subscribeOn(Schedulers.io())?.observeOn(
                                AndroidSchedulers.mainThread())?.onErrorComplete()?.subscribe { it ->
                                toast?.cancel()
                                toast = Toast.makeText(service, currentOwner[0] + " snipé " + it + " fois", Toast.LENGTH_SHORT)
                                toast?.setGravity(Gravity.TOP or Gravity.END, 0, 0)
                                toast?.show()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * While no monument is known, takes the first enum value whose accent-stripped name equals or
     * occurs in the line; the comparison is case-sensitive. Whenever the level is also known, it
     * fetches the reward for the next level. It refetches whenever `isLevelUpdated` is set; a
     * successful fetch clears that flag.
     */
    fun detectMonumentName(lineText: String) {
        if (grandsMonument[0] === GM.NONE) {
            val gm = GM.values().firstOrNull {
                unaccent(it.displayName) == unaccent(lineText) || unaccent(lineText).contains(unaccent(it.displayName))
            }
            gm?.let {
                grandsMonument[0] = it
                if (grandsMonumentLevel[0] != -1) {
                    getRewardForGm(
                        grandsMonument[0].name, grandsMonument[0].rewardId, grandsMonumentLevel[0] + 1
                    )
                }
                Log.i("javaClass" , "FOUND GM WITH NAME : " + lineText + " and rewardId " + grandsMonument[0].rewardId)
            }
        }

        if(isLevelUpdated.get() && grandsMonument[0] !== GM.NONE && grandsMonumentLevel[0] >= 0) {
            getRewardForGm(
                grandsMonument[0].name, grandsMonument[0].rewardId, grandsMonumentLevel[0] + 1
            )
        }
    }

    /**
     * After NFD decomposition, accents become separate combining marks, and this pattern removes
     * them. For example, "Récompense" becomes "Recompense".
     */
    private val REGEX_UNACCENT = "\\p{InCombiningDiacriticalMarks}+".toRegex()

    fun unaccent(input: CharSequence): String {
        val temp = Normalizer.normalize(input, Normalizer.Form.NFD)
        return REGEX_UNACCENT.replace(temp, "")
    }


    /**
     * Records the vertical span of the available-points line once, and persists both edges.
     */
    fun detectAvailablePfMask(lineText: String, line: Text.Line) {
        if (maskPosition[4] == 0) {
            if (lineText.contains("Forge disponibles")) {
                maskPosition[4] = line.boundingBox?.top ?: 0
                maskPosition[5] = line.boundingBox?.bottom ?: 0
                sharedPreferences.edit().putInt("maskAvailPfTop", maskPosition[4]).apply()
                sharedPreferences.edit().putInt("maskAvailPfBottom", maskPosition[5]).apply()
            }
        }
    }

    /**
     * Runs only while the level is unknown (-1). Lines with "Niveau" have o and O turned into 0
     * and are reduced to digits. A value is accepted only if another "Niveau" line shows a larger
     * number. For example, with "Niveau 12" and "Niveau 13", only 12 qualifies and is stored, and
     * the reward for 13 is then fetched.
     */
    @Throws(IOException::class)
    fun detectCurrentLevel(visionText: Text, lineText: String) {
        if(grandsMonumentLevel[0] == -1) {
            if(lineText.contains("Niveau")) {
                var alteredLineText = lineText.replace("o", "0")
                alteredLineText = alteredLineText.replace("O", "0")
                alteredLineText = alteredLineText.filter { it.isDigit() }
                // A digit run too long for Int makes `toInt` throw, which `treat` catches.
                if(alteredLineText.isNotEmpty() && TextUtils.isDigitsOnly(alteredLineText)) {
                    Log.i("javaClass","Current level is " + alteredLineText)
                    var searchForNextLevel = false
                    for(a in visionText.textBlocks.indices) {
                        for(i in visionText.textBlocks[a].lines.indices) {
                            val lineTextForNextLevel = visionText.textBlocks[a].lines[i].text
                            if(lineTextForNextLevel.contains("Niveau")) {
                                var alteredLineTextForNextLevel = lineTextForNextLevel.replace("o", "0")
                                alteredLineTextForNextLevel = alteredLineTextForNextLevel.replace("O", "0")
                                alteredLineTextForNextLevel = alteredLineTextForNextLevel.filter { it.isDigit() }
                                // Lines with no digits yield -1, which never counts as larger.
                                if ((alteredLineTextForNextLevel.toIntOrNull() ?: -1) > alteredLineText.toInt()) {
                                    searchForNextLevel = true
                                }
                                if(searchForNextLevel) {
                                    break
                                }
                            }
                        }
                        if(searchForNextLevel) {
                            break
                        }
                    }
                    if(searchForNextLevel) {
                        grandsMonumentLevel[0] = alteredLineText.toInt()
                        if (grandsMonument[0] !== GM.NONE) {
                            getRewardForGm(
                                grandsMonument[0].name,
                                grandsMonument[0].rewardId,
                                grandsMonumentLevel[0] + 1
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Normalises OCR confusions (O or o to 0, | to /) and matches "a/b". For example, "1O5|300"
     * becomes "105/300", so remaining is 195. A match is stored in the shared array. Otherwise the
     * last stored progress is reused, so the value carries over between frames.
     */
    fun computeProgressAndRemaining(lineText: String) {
        var lineText = lineText
        lineText = lineText.replace("O", "0")
        lineText = lineText.replace("o", "0")
        lineText = lineText.replace("|", "/")
        if (lineText.matches(Regex("[0-9]+/[0-9]+"))) {
            currentProgress = lineText
            remaining = currentProgress!!.split("/")[1].toInt() - currentProgress!!.split("/")[0].toInt()
            currentProgressArray[0] = lineText
        } else if (currentProgressArray[0].isNotEmpty()) {
            currentProgress = currentProgressArray[0]
            remaining = currentProgress!!.split("/")[1].toInt() - currentProgress!!.split("/")[0].toInt()
        }
    }



    /**
     * `&&` binds tighter than `||`. The contribution case therefore needs all three conditions,
     * while the battle, treasury and event flags each suffice alone.
     */
    fun isProcessable(): Boolean {
        return containsUtiliser1Pf && currentProgress != null && isDonatorListDisplayed() || isCbg || isTresorerie || isSaintPatrickEvent

    }

    /**
     * The list also counts as shown when progress starts at "0/", where no contributor rows exist
     * yet.
     */
    fun isDonatorListDisplayed() : Boolean  = lastDetectedContributors.isNotEmpty() || currentProgressArray[0].startsWith("0/")

    fun getSnipComputer(): SnipComputer {
        return SnipComputer(this)
    }

    /**
     * Looks up the reward for the monument's reward id and level. An empty result becomes a
     * `Reward` filled with -1, and that placeholder is still shown. When both p1 and p2 are -1,
     * the service is asked to notify the server. Success clears `isLevelUpdated`; failure shows an
     * empty list.
     */
    fun getRewardForGm(name : String, rewardId : Int, level : Int) {
        database?.rewardDao()?.findWithRewardIdAndLevel(rewardId, level)?.toObservable()?.defaultIfEmpty(Reward(-1, -1,-1,-1,-1,-1,-1,-1))?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())?.doOnError { service?.onError(it) }?.subscribe({ t1: Reward ->
            service?.floatingGmContributionView?.populateRewards(CollectionUtils.listOf(t1))
            if(t1.p1 == -1 && t1.p2 == -1) {
                service?.notifyServer(name, level, rewardId)
            }
            isLevelUpdated.set(false)
        },{
            service?.floatingGmContributionView?.populateRewards(ArrayList())
            it.printStackTrace()
        })
    }

    /**
     * Returns the shared map itself, so changes through it reach `lastDetectedContributors`.
     */
    val hashForComputing: HashMap<Int, Int>
        get() {
            return  lastDetectedContributors
        }

    /**
     * True only on the contribution screen when the whole text contains "attention" and a line's
     * text equals the amount exactly. The line must also sit between `bottom` and 10% above `top`.
     * Example: `top` 800 and `bottom` 840 accept lines with top ≥ 720 and bottom ≤ 840. It needs
     * `computeSnip` to have set those bounds in this frame.
     */
    fun contains(totalToSecure : Int): Boolean {
        if(containsUtiliser1Pf && !containsRecompense) {
            Log.i("javaClass", resultText)
            sharedPreferences.edit().putString("last_scan_result", resultText).apply()

            val wholeText = visionText.text
            val containsDangerMessage = wholeText.contains("attention", true)

            for (a in visionText.textBlocks.indices) {
                for (i in visionText.textBlocks[a].lines.indices) {
                    val line = visionText.textBlocks[a].lines[i]

                    if (line.boundingBox!!.bottom <= bottom && line.boundingBox!!.top.toDouble() >= top - top *0.1 && line.text == totalToSecure.toString() && containsDangerMessage) {
                        return true
                    }
                }

            }
        }
        return false
    }

    /**
     * Re-reads the world setting after it may have changed, using the same one-character rule as
     * the initial value.
     */
    fun reinitWorldSelected() {
        worldSelected = sharedPreferences.getString("worlds", "?")!!.length == 1
    }
}
