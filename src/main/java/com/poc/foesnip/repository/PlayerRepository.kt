package com.poc.foesnip.repository

import com.poc.foesnip.database.PlayerDao
import com.poc.foesnip.database.PlayerWithWorlds
import com.poc.foesnip.database.WorldDao
import io.reactivex.rxjava3.core.Single

class PlayerRepository(private val playerDao: PlayerDao, private val worldDao: WorldDao) {

    /**
     * Stores the player as the only selected one and replaces its worlds, then gives back what is
     * stored. Runs on the subscribing scheduler.
     */
    fun insertOrUpdate(playerWithWorlds: PlayerWithWorlds): Single<PlayerWithWorlds> {
        return Single.fromCallable {
            val player = playerWithWorlds.player
            playerDao.unselectAll()
            playerDao.insertPlayer(player.copy(selected = true))
            worldDao.deleteWorldsByPlayerId(player.playerId)
            playerWithWorlds.worlds.forEach { worldDao.insertWorld(it) }
            playerDao.getSelectedPlayerWithWorlds().blockingGet()!!
        }
    }
}
