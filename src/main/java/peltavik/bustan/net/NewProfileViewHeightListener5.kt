/*
 * Updates a height label when a wheel stops scrolling, formatting the scrolled wheel's entry and
 * wheel2's entry into heightText as two integers.
 */
package peltavik.bustan.net

import android.widget.TextView
import kankan.wheel.widget.OnWheelScrollListener
import kankan.wheel.widget.WheelView

class NewProfileViewHeightListener5(private val heightText: String, private val wheelMenu1: Array<String>, private val wheelMenu2: Array<String?>, private val wheel2: WheelView, private val myMsg: TextView): OnWheelScrollListener {
    override fun onScrollingStarted(wheel: WheelView) {
    }

    override fun onScrollingFinished(wheel: WheelView) {
        // Entries must parse as integers or toInt throws, and a null wheelMenu2 entry fails at the
        // !! check.
        myMsg.text = "" + String.format(heightText, wheelMenu1[wheel.currentItem].toInt(), wheelMenu2[wheel2.currentItem]!!.toInt())
    }
}
