/*
 * Function that returns the fragment it was built with, unchanged, on every invocation.
 */
package com.poc.foesnip.views.fragment

import androidx.fragment.app.Fragment

import kotlin.jvm.functions.Function0

class FragmentOwnerProvider(private val fragment: Fragment) :
    Function0<Fragment> {
    override fun invoke(): Fragment {
        return fragment
    }
}
