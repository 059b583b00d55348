/*
 * shortenDate rewrites the day text as day/month and leaves any other form untouched.
 */
package com.poc.foesnip.database

import androidx.room.ColumnInfo
import androidx.room.Ignore

/**
 * One day of gains and snipes. SnipDao.getGainAndSnipeByDayForLast30Days has no deposited column,
 * so Room fills it through the secondary constructor and totalDeposited stays 0 there.
 */
data class GainByDay @Ignore constructor(
    @ColumnInfo(name = "day") val date: String,
    @ColumnInfo(name = "gain") val totalGain19: Int,
    @Ignore val totalDeposited: Int,
    val snipe: Int
) {
    constructor(date: String, totalGain19: Int, snipe: Int) : this(date, totalGain19, 0, snipe)

    /**
     * "2024-03-15" gives "15/03".
     */
    fun shortenDate(): String {
        // Only a value that the dashes split into exactly three parts is rewritten. A value with
        // fewer or more parts is returned as it is.
        val parts = date.split("-")
        return if (parts.size == 3) "${parts[2]}/${parts[1]}" else date
    }
}
