/*
 * To choose a player, call unselectAll and then insertPlayer with selected true. Otherwise several
 * rows stay selected and the query returns only one of them.
 */
package com.poc.foesnip.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import io.reactivex.rxjava3.core.Maybe

@Dao
interface PlayerDao {

    /**
     * Completes empty while no player has been chosen.
     */
    @Transaction
    @Query("SELECT * FROM player WHERE selected = 1 LIMIT 1")
    fun getSelectedPlayerWithWorlds(): Maybe<PlayerWithWorlds>

    @Query("UPDATE player SET selected = 0")
    fun unselectAll()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertPlayer(player: Player)
}
