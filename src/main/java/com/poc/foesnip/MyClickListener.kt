package com.poc.foesnip

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.view.View

/**
 * Picks or drops a place of the user's own monument. The places picked, with the reward each gives
 * at the chosen arc, are copied to the clipboard so they can be posted, e.g. "ARC 1.9 : P1 29,
 * P3 5".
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
        if (selection.remove(place) == null) {
            selection[place] = reward
        }
        if (selection.isNotEmpty()) {
            val arc = 1 + sharedPreferences.getFloat("SELECTED ARCH LEVEL", 90f) / 100
            val places = selection.toSortedMap().map { (p, r) -> "P$p $r" }.joinToString(", ")
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("places", "${adapter.gmName} $arc : $places"))
        }
        adapter.update()
    }
}
