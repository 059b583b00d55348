/*
 * Maps each World to the first character of its world string; an empty string throws.
 */
@file:JvmName("PlayerStatFragmentKt")

package com.poc.foesnip.views.fragment

import com.poc.foesnip.database.World

fun List<World>.toInitial(): List<String> =
    map { it.world.first().toString() }
