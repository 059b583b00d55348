package com.poc.foesnip.events

import android.content.SharedPreferences
import com.poc.foesnip.R
import com.poc.foesnip.model.Quest

/**
 * The steps of one town, with the steps done kept in prefs under key (one key per town and
 * world). A step that starts with PLAN_STEP takes the next plan of plans, in order.
 */
class EraTown(private val key: String, steps: List<String>, plans: List<Int>, prefs: SharedPreferences) {
    val quests: List<Quest>

    init {
        val done = prefs.getStringSet(key, emptySet())!!
        val nextPlan = plans.iterator()
        quests = steps.mapIndexed { i, step ->
            Quest(step, if (step.startsWith(PLAN_STEP)) nextPlan.next() else 0, i.toString() in done)
        }
    }

    fun save(prefs: SharedPreferences) {
        prefs.edit().putStringSet(key, quests.indices.filter { quests[it].done }.map { it.toString() }.toSet()).apply()
    }

    fun reset(prefs: SharedPreferences) {
        quests.forEach { it.done = false }
        prefs.edit().remove(key).apply()
    }

    companion object {
        const val PLAN_STEP = "Votre ville devrait ressembler au plan"

        /**
         * Drops the progress of every town whose key starts with prefix, on every world.
         */
        fun resetAll(prefs: SharedPreferences, prefix: String) {
            val editor = prefs.edit()
            prefs.all.keys.filter { it.startsWith(prefix) }.forEach { editor.remove(it) }
            editor.apply()
        }

        enum class Era(val steps: List<String>, val plans: List<Int>) {
            HMA(listOf(
                "Construire 2 maisons et 1 atelier",
                "Construire 1 bâtiment culturel",
                "$PLAN_STEP 1",
                "Agrandir la ville vers l'est",
                "Remplacer les maisons par des maisons améliorées",
                "Construire 2 ateliers",
                "$PLAN_STEP 2",
                "Agrandir la ville vers le sud",
                "Construire 2 bâtiments culturels",
                "Remplacer les ateliers par des manufactures",
                "$PLAN_STEP 3",
                "Agrandir la ville vers l'ouest",
                "Construire les bâtiments militaires",
                "$PLAN_STEP 4"
            ), listOf(R.drawable.qi_hma_plan_1, R.drawable.qi_hma_plan_2, R.drawable.qi_hma_plan_3, R.drawable.qi_hma_plan_4))
        }
    }
}
