/*
 * requireActivity throws IllegalStateException while the fragment is detached, so callers get a
 * non-null Context or a failure, never null.
 */
package com.poc.foesnip.adapter

import android.content.Context
import androidx.fragment.app.Fragment

/**
 * Base of the main screen's fragments. Their views only live while the fragment is attached, so
 * the context they read is the activity's.
 */
open class ViewPagerFragment : Fragment() {
    override fun getContext(): Context = requireActivity()
}
