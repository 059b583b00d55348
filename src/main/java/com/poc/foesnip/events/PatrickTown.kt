package com.poc.foesnip.events

import android.content.SharedPreferences

/**
 * The Saint Patrick event town: its steps, with the steps done kept per world.
 */
class PatrickTown(private val prefs: SharedPreferences) {

    companion object {
        /**
         * The word the event screen shows before "suivant".
         */
        val currentMode = "Festival"
        private const val STEPS_DONE = "PATRICK_STEPS_DONE_"
        private val STEPS = listOf(
            "Construire les bâtiments de production sur toutes les cases libres",
            "Collecter les pièces et améliorer les bâtiments les moins chers",
            "Améliorer le bâtiment principal",
            "Lancer le festival",
            "Vendre les bâtiments dépassés et reconstruire",
            "Collecter les récompenses du festival"
        )
    }

    fun getTown(world: String) = EraTown(STEPS_DONE + world, STEPS, emptyList(), prefs)

    fun reinit() {
        EraTown.resetAll(prefs, STEPS_DONE)
    }
}
