/*
 * Room entity for the snip table, where every column is nullable. SnipDao counts a row as a snipe
 * only when `deposited` is not null, and it sums gain19 for those rows. equals and hashCode cover
 * all ten fields.
 */
package com.poc.foesnip.database

import androidx.annotation.Nullable
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A null id makes Room generate the key on insert.
 */
@Entity(tableName = "snip")
class Snip(
    @PrimaryKey(autoGenerate = true)
    @Nullable val id: Int?,
    val owner: String?,
    val world: String?,
    val building: String?,
    val level: Int?,
    val reward: Int?,
    val deposited: Int?,
    val gain19: Int?,
    val at: Long?,
    val isEnabled: Boolean?
) {

    /**
     * A field that is null on both sides counts as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Snip) return false

        if (id != other.id) return false
        if (owner != other.owner) return false
        if (world != other.world) return false
        if (building != other.building) return false
        if (level != other.level) return false
        if (reward != other.reward) return false
        if (deposited != other.deposited) return false
        if (gain19 != other.gain19) return false
        if (at != other.at) return false
        if (isEnabled != other.isEnabled) return false

        return true
    }

    /**
     * Each null field adds 0, so a row that is all nulls hashes to 0.
     */
    override fun hashCode(): Int {
        var result = id?.hashCode() ?: 0
        result = 31 * result + (owner?.hashCode() ?: 0)
        result = 31 * result + (world?.hashCode() ?: 0)
        result = 31 * result + (building?.hashCode() ?: 0)
        result = 31 * result + (level ?: 0)
        result = 31 * result + (reward ?: 0)
        result = 31 * result + (deposited ?: 0)
        result = 31 * result + (gain19 ?: 0)
        result = 31 * result + (at?.hashCode() ?: 0)
        result = 31 * result + (isEnabled?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Snip(id=$id, owner=$owner, world=$world, building=$building, level=$level, reward=$reward, deposited=$deposited, gain19=$gain19, at=$at, isEnabled=$isEnabled)"
    }
}
