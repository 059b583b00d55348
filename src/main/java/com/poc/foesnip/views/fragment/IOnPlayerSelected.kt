package com.poc.foesnip.views.fragment

import com.poc.foesnip.model.Guildou

/**
 * Callback that delivers the guild list for a chosen player.
 */
interface IOnPlayerSelected {
    fun onSelected(guildoux: List<Guildou>)
}
