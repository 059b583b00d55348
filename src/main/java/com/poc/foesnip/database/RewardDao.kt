/*
 * Looks up at most one reward row by rewardId and level.
 */
package com.poc.foesnip.database

import androidx.room.Dao
import androidx.room.Query
import io.reactivex.rxjava3.core.Maybe

@Dao
interface RewardDao {

    /**
     * The WHERE clause already fixes level, so the ORDER BY term is equal for every row. When
     * several rows match, SQLite picks which one is returned. The Maybe completes empty when none
     * match.
     */
    @Query("select * from reward where rewardId = :rewardId and level = :level ORDER BY level = :level desc limit 1")
    fun findWithRewardIdAndLevel(rewardId: Int, level: Int) : Maybe<Reward>
}
