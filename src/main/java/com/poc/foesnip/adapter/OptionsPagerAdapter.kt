/*
 * The three fragments are built once with the adapter, and getItem and getFragment return those
 * same instances. Titles are read by index from a parallel list, so both lists must keep the same
 * length and order.
 */
package com.poc.foesnip.adapter

import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.poc.foesnip.MainActivity
import com.poc.foesnip.R
import com.poc.foesnip.views.fragment.GuildeFragment
import com.poc.foesnip.views.fragment.PlayerStatFragment
import com.poc.foesnip.views.fragment.ProfilFragment

/**
 * The main screen's pages: Profil, Stats, Guilde. Only the shown page is resumed.
 */
class OptionsPagerAdapter(
    fm: FragmentManager,
    profilFragment: ProfilFragment,
    private val mainActivity: MainActivity
) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    private val fragments = listOf(profilFragment, PlayerStatFragment(), GuildeFragment())
    private val titles = listOf(R.string.tab_profil, R.string.tab_stats, R.string.tab_guilde)

    override fun getCount(): Int = fragments.size

    /**
     * FragmentPagerAdapter asks for a page only when its fragment is not yet in the manager.
     */
    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getPageTitle(position: Int): CharSequence = mainActivity.getString(titles[position])

    fun getFragment(i: Int): Fragment = fragments[i]

    /**
     * Closes the keyboard that the profile fields may have opened.
     */
    fun onPageSelected(position: Int) {
        // position is not used. The method runs only when it is called, since it is no page
        // listener itself, and it does nothing when no view has focus.
        mainActivity.currentFocus?.let { focused ->
            (mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(focused.windowToken, 0)
            focused.clearFocus()
        }
    }
}
