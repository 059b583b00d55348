/*
 * Room entity for the day_ressource table, one row per resource name, world and time with a
 * quantity and an ereId. A companion helper builds zero-quantity placeholder rows for resources
 * missing from a list. equals and hashCode compare all six properties.
 */
package com.poc.foesnip.database

import androidx.annotation.Nullable
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A null uid lets Room generate the key on insert, and `at` defaults to the creation time.
 */
@Entity(tableName = "day_ressource")
class Ressource(
    @PrimaryKey(autoGenerate = true) @Nullable val uid: Int?,
    val world: String,
    val name: String,
    val quantity: Int,
    val at: Long = System.currentTimeMillis(),
    val ereId: Int
) {

    companion object {
        /**
         * Keeps each RESSOURCES entry whose shortName equals no name in foundRessources and turns
         * it into a row with null uid, quantity 0, the current time and the entry's ereId. An
         * empty input yields one row per entry.
         */
        fun unfoundRessources(foundRessources: List<Ressource>): List<Ressource> {
            return RESSOURCES.values().filter { ressource ->
                foundRessources.none { it.name == ressource.shortName }
            }.map{ Ressource(
                    null,
                    "world", //arbitrary
                    it.shortName,
                    0,
                    ereId = it.ereId
                )}
        }
    }

    override fun toString(): String {
        return "Ressource(uid=$uid, world=$world, name=$name, quantity=$quantity, at=$at, ereId=$ereId)"
    }

    /**
     * uid and at take part, so two rows with equal content but different timestamps are unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Ressource) return false

        if (uid != other.uid) return false
        if (world != other.world) return false
        if (name != other.name) return false
        if (quantity != other.quantity) return false
        if (at != other.at) return false
        if (ereId != other.ereId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = uid.hashCode()
        result = 31 * result + world.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + quantity
        result = 31 * result + at.hashCode()
        result = 31 * result + ereId
        return result
    }

}
