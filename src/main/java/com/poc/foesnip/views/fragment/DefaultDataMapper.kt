/*
 * Turns a date string into a GainByDay for that date, with 0 for the other three arguments.
 */
package com.poc.foesnip.views.fragment

import com.poc.foesnip.database.GainByDay

import io.reactivex.rxjava3.functions.Function

object DefaultDataMapper : Function<String, GainByDay> {
    override fun apply(date: String): GainByDay {
        return GainByDay(date, 0, 0, 0)
    }
}
