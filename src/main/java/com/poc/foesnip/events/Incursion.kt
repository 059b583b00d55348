package com.poc.foesnip.events

import android.content.SharedPreferences

/**
 * The quantum incursion towns, one per world and era, each keeping its own progress.
 */
class Incursion(private val prefs: SharedPreferences) {

    companion object {
        val ERA_TOWN = "ERA_TOWN"
        private const val QUESTS_DONE = "QI_QUESTS_DONE_"
    }

    /**
     * era is an ordinal of EraTown.Companion.Era; an unknown one gives null.
     */
    fun getTown(world: String, era: Int): EraTown? =
        EraTown.Companion.Era.values().getOrNull(era)?.let { EraTown(QUESTS_DONE + it.name + world, it.steps, it.plans, prefs) }

    fun reinitAllTowns() {
        EraTown.resetAll(prefs, QUESTS_DONE)
    }
}
