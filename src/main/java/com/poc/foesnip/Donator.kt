package com.poc.foesnip

/**
 * One contributor row of a monument: its PF and its key in the analyser's map (the rank, 0 for a
 * row without rank, 666 - rank for the user's own row).
 */
data class Donator(val pfAmount: Int, val position: Int, val name: String?)
