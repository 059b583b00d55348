/*
 * Toggles one entry of the selection map shared with RewardAdapter, then asks that adapter to
 * redraw.
 */
package com.poc.foesnip

import android.content.Context
import android.content.SharedPreferences
import android.view.View

/**
 * Picks or drops a place of the user's own monument, with the reward it gives at the chosen arc.
 */
class MyClickListener(
    private val context: Context,
    private val sharedPreferences: SharedPreferences,
    private val reward: Int,
    private val selection: HashMap<Int, Int>,
    private val place: Int,
    private val adapter: RewardAdapter
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // remove returns null when the place was not selected, and in that case the place is added
        // with its reward.
        if (selection.remove(place) == null) {
            selection[place] = reward
        }
        adapter.update()
    }
}
