/*
 * Writes world rows, replacing a row on a key conflict, and deletes every world row of a player.
 */
package com.poc.foesnip.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface WorldDao {

    @Insert( onConflict = OnConflictStrategy.REPLACE)
    fun insertWorld(world: World)

    @Query("delete from world where playerId = :playerId")
    fun deleteWorldsByPlayerId(playerId: Long)
}
