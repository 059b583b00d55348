package com.poc.foesnip.model

import com.poc.foesnip.database.PlayerWithWorlds

/**
 * Holds the player the app currently works for.
 */
class SessionManager {
    var playerWithWorlds: PlayerWithWorlds? = null
        private set

    fun startSession(playerWithWorlds: PlayerWithWorlds) {
        this.playerWithWorlds = playerWithWorlds
    }
}
