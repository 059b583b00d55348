/*
 * Room entity for the world table, linking a playerId to a world name and an optional guildId.
 * equals and hashCode cover all four fields.
 */
package com.poc.foesnip.database

import androidx.annotation.Nullable
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A null uid lets Room generate the key on insert.
 */
@Entity(tableName = "world")
class World(
    @PrimaryKey(autoGenerate = true)
    @Nullable val uid: Long?,
    val playerId: Long,
    val world: String,
    val guildId: Long?
) {

    /**
     * uid is compared too, so an instance not yet inserted (null uid) never equals its stored
     * copy.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is World) return false

        if (uid != other.uid) return false
        if (playerId != other.playerId) return false
        if (world != other.world) return false
        if (guildId != other.guildId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = uid?.hashCode() ?: 0
        result = 31 * result + playerId.hashCode()
        result = 31 * result + world.hashCode()
        result = 31 * result + (guildId?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "World(uid=$uid, playerId=$playerId, world=$world, guildId=$guildId)"
    }

}
