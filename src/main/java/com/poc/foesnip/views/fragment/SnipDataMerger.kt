/*
 * Combines stored daily gains with zero-filled defaults so each of the first daysRendered dates
 * gets one entry, sorted by date.
 */
package com.poc.foesnip.views.fragment

import com.poc.foesnip.database.GainByDay

import io.reactivex.rxjava3.functions.BiFunction

class SnipDataMerger(
    private val daysRendered: Int,
    private val dateList: List<String>
) : BiFunction<List<GainByDay>, List<GainByDay>, List<GainByDay>> {
    override fun apply(
        existingDataList: List<GainByDay>,
        defaultDataList: List<GainByDay>
    ): List<GainByDay> {
        val finalData = mutableListOf<GainByDay>()
        // dateList and defaultDataList must each hold at least daysRendered items, matched by
        // index.
        for (i in 0 until daysRendered) {
            // If several entries share a date, find keeps the first.
            val existing = existingDataList.find { it.date == dateList[i] }
            if (existing != null) {
                // Gain net du jour : on retire le total déposé
                val adjustedTotalGain: Int = existing.totalGain19 - existing.totalDeposited
                finalData.add(existing.copy(totalGain19 = adjustedTotalGain))
            } else {
                finalData.add(defaultDataList[i])
            }
        }
        if (finalData.size > 1) {
            // Dates compare as strings, lexically.
            finalData.sortBy { it.date }
        }
        return finalData
    }
}
