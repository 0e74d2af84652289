/*
 * Sets horizontal orientation after the RadioGroup constructor has read attrs, so it overrides any
 * orientation the layout gives.
 */
package peltavik.bustan.net

import android.content.Context
import android.util.AttributeSet
import android.widget.RadioGroup

/** A RadioGroup laid out as one row of segments. */
class SegmentedRadioGroup(context: Context, attrs: AttributeSet?) : RadioGroup(context, attrs) {
    init {
        orientation = HORIZONTAL
    }
}
