package com.poc.foesnip.model

/**
 * A guild's activity as read from the stats site, kept for CACHE_DURATION.
 */
class DbScoreGuildActivity {
    val guildoux: MutableList<ActivityMember> = mutableListOf()
    private val loadedAt = System.currentTimeMillis()

    fun isNotValid(): Boolean = System.currentTimeMillis() - loadedAt > CACHE_DURATION

    data class ActivityMember(
        val rank: Int,
        val playerName: String,
        val dataStartDate: String,
        val battleCount: String,
        val points: String
    )

    companion object {
        const val CACHE_DURATION = 15 * 60 * 1000L
    }
}
