/*
 * Room loads a player row together with every World row sharing its playerId.
 */
package com.poc.foesnip.database

import androidx.room.Embedded
import androidx.room.Relation

data class PlayerWithWorlds(
    @Embedded val player: Player,
    @Relation(parentColumn = "playerId", entityColumn = "playerId")
    val worlds: List<World>
)
