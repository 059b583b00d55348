/*
 * Room queries over the snip table that total deposits, count snipes and build per-day statistics,
 * plus an insert that replaces rows on a key conflict.
 */
package com.poc.foesnip.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Single

@Dao
interface SnipDao {

    /**
     * SUM skips rows whose deposited is null.
     */
    @Query("SELECT SUM(Snip.deposited) FROM Snip WHERE at  > :since")
    fun getProfitSince(since: Long) : Single<Int>

    /**
     * The inner query turns the millisecond `at` into a UTC date string, so at=86400000 gives
     * '1970-01-02'. The outer query groups by that day. Days whose rows all have a null deposited
     * still appear, with a null gain and a snipe count of 0.
     */
    @Query(
        "SELECT day," +
                " SUM(case when Snip.deposited is not null then Snip.gain19 end) as gain, " +
                " COUNT(case when Snip.deposited is not null then 1 end) as snipe " +
                "from" +
                " (SELECT " +
                " date(at / 1000,'unixepoch') AS day," +
                " deposited, " +
                " gain19 " +
                " from snip where Snip.at  > :since) Snip" +
                " group by day " +
                " order by day desc"
    )
    /**
     * Room re-emits the Flowable whenever the snip table changes.
     */
    fun getGainAndSnipeByDayForLast30Days(since: Long) : Flowable<List<GainByDay>>

    @Insert( onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg snips: Snip)

    @Query("select count(1) from Snip where at > :since and Snip.deposited is not null" )
    fun countAllSince(since: Long) :Single<Int>

    @Query("select count(1) from Snip where Snip.deposited is not null" )
    fun countAll() :Single<Int>

    @Query("select count(1) from Snip where Snip.owner = :owner and Snip.world = :world and Snip.at > :since")
    fun countSnipFor(owner: String, world: String, since: Long): Single<Int>

    /**
     * Counts exact matches. A row with NULL in any compared column never matches.
     */
    @Query("select count(1) from Snip where owner = :owner And world  = :world And building  = :building And level = :level and reward = :reward" + "" )
    fun find(owner: String, world: String, building: String, level: Int, reward: Int): Single<Int>
}
