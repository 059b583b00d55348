/*
 * snip reads the analyser's contributor map and remaining PF and fills the private fields. The
 * getters and buildWarning report the last run, so they must be called after snip. On the user's
 * own monument only the spent PF, the remaining PF and the unread places are kept, and the place
 * and the amount stay 0.
 */
package com.poc.foesnip

import com.poc.foesnip.database.Reward
import kotlin.math.max

/**
 * Works out, from the contributors read by the analyser, the best of the five places the user can
 * still secure on another player's monument and the PF it takes.
 *
 * Keys of the contributors map are the ranks read (1..99), 0 for a row without rank (the owner's),
 * and 666 - rank for the user's own row (666 on the user's own monument). A place is secure when
 * nobody ranked below can pass the user with the PF that remain: the user, who gets there first,
 * keeps the place on a tie, unless the level is completed on a tie with the one already there.
 */
class SnipComputer(val foeGmImageAnalyzer: FoeGmImageAnalyzer) {
    var currentWorld: String = ""
    var hasShooted: Boolean = false

    private var estimatedPosition = 0
    private var totalToSecure = 0
    private var userAlreadySpent = 0
    private var remaining = 0
    private var missingRanks: List<Int> = listOf()

    fun snip() {
        val contributors = foeGmImageAnalyzer.hashForComputing
        remaining = max(foeGmImageAnalyzer.remaining, 0)
        // The first key above 500 is the user's row, 666 included.
        userAlreadySpent = contributors.entries.firstOrNull { it.key > 500 }?.value ?: 0
        val isOwnGm = contributors.containsKey(666)
        val others = contributors.filterKeys { it in 1..500 }
        val userRank = contributors.keys.firstOrNull { it in 501..665 }?.let { 666 - it }
        val ranks = others.keys + listOfNotNull(userRank)
        // Lists the absent ranks up to the highest one read, capped at 5: ranks 1, 2, 4 and 7 give
        // 3 and 5.
        missingRanks = (1..(ranks.maxOrNull() ?: 0)).filter { it !in ranks && it <= 5 }

        estimatedPosition = 0
        totalToSecure = 0
        if (isOwnGm) {
            return
        }
        // The rival for place p is the p-th highest amount among the ranked others. When there is
        // no such rival, it counts as 0.
        val amounts = others.values.sortedDescending()
        for (place in 1..5) {
            val toPut = pfToSecure(amounts.getOrElse(place - 1) { 0 }, userAlreadySpent, remaining)
            if (toPut != null) {
                estimatedPosition = place
                totalToSecure = userAlreadySpent + toPut
                return
            }
        }
    }

    fun estimatedPosition(): Int = estimatedPosition

    /** Everything the user has in the place once secured, what is already in included. */
    fun totalToSecure(): Int = totalToSecure

    fun getUserAlreadySpent(): Int = userAlreadySpent

    /** What the user still has to put to secure the place. */
    fun computeResteAposer(): Int = max(totalToSecure - userAlreadySpent, 0)

    fun remainingPfForLevel(): Int = remaining

    fun buildWarning(): String {
        val warnings = mutableListOf<String>()
        if (missingRanks.isNotEmpty()) {
            warnings.add("Places non lues : ${missingRanks.joinToString(", ")}")
        }
        if (estimatedPosition == 0 && !foeGmImageAnalyzer.hashForComputing.containsKey(666)) {
            warnings.add("Aucune place ne peut être sécurisée")
        }
        return warnings.joinToString("\n")
    }

    companion object {
        /**
         * PF to put so that [alreadySpent] plus them keeps ahead of [rival] even if the rival puts
         * all that then remains of [remaining], or null when the remaining PF do not allow it.
         */
        fun pfToSecure(rival: Int, alreadySpent: Int, remaining: Int): Int? {
            // A tie after the rival spends the rest is allowed, since this is half rounded up. For
            // rival 100, nothing spent and 300 remaining it gives 200: the user has 200 and the
            // rival can reach at most 100 + 100, a tie the user keeps.
            val againstRest = (rival + remaining - alreadySpent + 1).floorDiv(2)
            // The user must also pass the rival's current amount by one, since the rival got there
            // first. With 50 already spent and 100 remaining the same rival gives max(75, 51) =
            // 75.
            val toPut = max(max(againstRest, rival - alreadySpent + 1), 0)
            // Rival 500 with 100 remaining needs 501, more than remains, so the result is null.
            return if (toPut <= remaining) toPut else null
        }
    }
}

/**
 * Reward of the place at [index] (0 for the first place) at the arc chosen in the overlay, rounded
 * as RewardAdapter shows it; 0 when the place has no reward.
 */
fun getRewardForPositionAt19(rewards: List<Reward>, index: Int, service: FloatingControlService): Int {
    val reward = rewards.firstOrNull() ?: return 0
    val place = listOf(reward.p1, reward.p2, reward.p3, reward.p4, reward.p5).getOrNull(index) ?: return 0
    if (place < 0) {
        return 0
    }
    val archCoeff = service.sharedPreferences.getFloat("SELECTED ARCH LEVEL", 90f)
    // Adds archCoeff percent and rounds half up: 15 at 90 gives 15 + 13.5 + 0.5 = 29.
    return (place + place * archCoeff / 100 + 0.5).toInt()
}
