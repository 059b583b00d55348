/*
 * Room entity for the reward table, holding a rewardId, a level and five optional integers p1 to
 * p5. equals compares every field, and hashCode folds them with multiplier 31.
 */
package com.poc.foesnip.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * uid is a non-null Int, so Room treats 0 as unset and generates a key on insert.
 */
@Entity(tableName = "reward")
class Reward(
    @PrimaryKey(autoGenerate = true)
    val uid: Int,
    val rewardId: Int,
    val level: Int,
    val p1: Int?,
    val p2: Int?,
    val p3: Int?,
    val p4: Int?,
    val p5: Int?
) {

    override fun toString(): String {
        return "Reward(uid=$uid, rewardId=$rewardId, level=$level, p1=$p1, p2=$p2, p3=$p3, p4=$p4, p5=$p5)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Reward) return false

        if (uid != other.uid) return false
        if (rewardId != other.rewardId) return false
        if (level != other.level) return false
        if (p1 != other.p1) return false
        if (p2 != other.p2) return false
        if (p3 != other.p3) return false
        if (p4 != other.p4) return false
        if (p5 != other.p5) return false

        return true
    }

    /**
     * A null p value hashes as 0, so null and 0 collide here, but equals still tells them apart.
     */
    override fun hashCode(): Int {
        var result = uid
        result = 31 * result + rewardId
        result = 31 * result + level
        result = 31 * result + (p1 ?: 0)
        result = 31 * result + (p2 ?: 0)
        result = 31 * result + (p3 ?: 0)
        result = 31 * result + (p4 ?: 0)
        result = 31 * result + (p5 ?: 0)
        return result
    }

}
