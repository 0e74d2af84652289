/*
 * Counterpart of NewProfileViewHeightListener5 for the second wheel: when it stops, the label is
 * rebuilt from the captured wheel's entry first and the scrolled wheel's entry second.
 */
package peltavik.bustan.net

import android.widget.TextView
import kankan.wheel.widget.OnWheelScrollListener
import kankan.wheel.widget.WheelView

class NewProfileViewHeightListener6(private val heightText: String, private val wheelMenu1: Array<String>, private val wheel: WheelView, private val wheelMenu2: Array<String?>, private val myMsg: TextView): OnWheelScrollListener {
    override fun onScrollingStarted(wheel2: WheelView) {
    }

    override fun onScrollingFinished(wheel2: WheelView) {
        // Keeps Listener5's argument order, so the text is the same whichever wheel moved.
        myMsg.text = "" + String.format(heightText, wheelMenu1[wheel.currentItem].toInt(), wheelMenu2[wheel2.currentItem]!!.toInt())
    }
}
