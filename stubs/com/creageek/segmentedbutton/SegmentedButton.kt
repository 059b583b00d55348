// Stand-in for com.creageek.segmentedbutton.SegmentedButton (the segmented-button library is not on
// Maven Central): a row of radio-button segments, with only the members that GuildeFragment and
// FloatingArchLabelView call. Written from those callers.
package com.creageek.segmentedbutton

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.RadioButton
import android.widget.RadioGroup

class SegmentedButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RadioGroup(context, attrs) {

    private var onChecked: (SegmentedButton.(RadioButton) -> Unit)? = null
    private var onRechecked: (SegmentedButton.(RadioButton) -> Unit)? = null
    private var lastChecked: RadioButton? = null

    init {
        orientation = HORIZONTAL
    }

    /** Replaces the segments with one per item, none checked. */
    fun initWithItems(items: SegmentedButton.() -> List<CharSequence>) {
        removeAllViews()
        lastChecked = null
        for (item in items()) {
            val segment = RadioButton(context)
            segment.text = item
            segment.buttonDrawable = null
            segment.gravity = Gravity.CENTER
            segment.setPadding(24, 12, 24, 12)
            segment.setTextColor(Color.BLACK)
            segment.background = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_checked), ColorDrawable(Color.rgb(0xBB, 0x86, 0xFC)))
                addState(intArrayOf(), ColorDrawable(Color.rgb(0xE0, 0xE0, 0xE0)))
            }
            segment.setOnClickListener { onSegmentClicked(segment) }
            addView(segment, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    /** Called when a segment that was not the checked one is tapped. */
    fun onSegmentChecked(listener: SegmentedButton.(RadioButton) -> Unit) {
        onChecked = listener
    }

    /** Called when the segment that is already checked is tapped again. */
    fun onSegmentRechecked(listener: SegmentedButton.(RadioButton) -> Unit) {
        onRechecked = listener
    }

    private fun onSegmentClicked(segment: RadioButton) {
        if (segment === lastChecked) {
            onRechecked?.invoke(this, segment)
        } else {
            lastChecked = segment
            check(segment.id)
            onChecked?.invoke(this, segment)
        }
    }
}
