/*
 * computeV3 uses only the first reward row and ranks the donators by amount, not by the positions
 * read. Each value is clamped to 0 before it is stored.
 */
package com.poc.foesnip.computer

import com.poc.foesnip.Donator
import com.poc.foesnip.database.Reward
import kotlin.math.max

/**
 * On the user's own monument, the PF the owner has to put for each place 1..5 so that the place
 * can no longer be taken from the one who holds it or takes it:
 * - a place already held by a contributor who put at least its reward at the arc: he must stay
 *   ahead of the next contributor, who could put all that remains;
 * - an open place: a contributor who puts the reward at the arc ([archCoeff] percent added, 90 for
 *   1.9) must stay ahead of the one he pushes down, who could put all that remains after him.
 * A result of 0 or less means the place is already safe. Only ranked contributors count; the
 * owner's own row (666) takes no place. A place without reward gets no result.
 */
class SecuForOwnGmComputer(
    private val rewards: MutableList<Reward>,
    private val donators: MutableList<Donator>,
    private val remainingPfForLevel: Int,
    private val archCoeff: Float
) {

    fun computeV3(): HashMap<Int, Int> {
        val result = HashMap<Int, Int>()
        val reward = rewards.firstOrNull() ?: return result
        val amounts = donators.filter { it.position in 1..500 }.map { it.pfAmount }.sortedDescending()
        val places = listOf(reward.p1, reward.p2, reward.p3, reward.p4, reward.p5)
        for (place in 1..5) {
            val placeReward = places[place - 1] ?: continue
            if (placeReward <= 0) continue
            // The reward at the arc, rounded half up: 100 at 90 gives 190.
            val atArc = (placeReward + placeReward * archCoeff / 100 + 0.5).toInt()
            val holder = amounts.getOrElse(place - 1) { 0 }
            result[place] = if (holder >= atArc) {
                // For a held place with the next contributor at 150, 200 remaining and the holder
                // at 300, the result is 50. After the owner puts those 50, the next contributor
                // reaches at most 150 + 150, a tie the holder keeps.
                amounts.getOrElse(place) { 0 } + remainingPfForLevel - holder
            } else {
                // For an open place with the holder at 100, 500 remaining and 190 at the arc, the
                // result is 220. A contributor then puts 190 and 90 are left, so the holder can
                // reach only 190.
                holder + remainingPfForLevel - 2 * atArc
            }.let { max(it, 0) }
        }
        return result
    }
}
