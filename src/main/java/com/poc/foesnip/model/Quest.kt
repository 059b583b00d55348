package com.poc.foesnip.model

/**
 * One step of a town. plan is the drawable of the town plan the step asks for, 0 when it asks
 * for none.
 */
class Quest(val text: String, val plan: Int = 0, var done: Boolean = false)
