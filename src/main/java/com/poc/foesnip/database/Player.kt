package com.poc.foesnip.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A player found on the stats site. The one chosen by the user is the selected one.
 */
@Entity(tableName = "player")
data class Player(
    @PrimaryKey val playerId: Long,
    val playerName: String,
    val selected: Boolean = false
)
