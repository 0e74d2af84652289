/*
 * Same update as Listener10, run when wheel W1 stops. The scrolled wheel supplies the tenths, and
 * W0, W2 and the shared weightUnit setting are read from captured state at that moment.
 */
package peltavik.bustan.net

import android.widget.TextView
import kankan.wheel.widget.OnWheelScrollListener
import kankan.wheel.widget.WheelView

class NewProfileViewWeightListener11(private val weightText: String, private val wheelMenuW2: Array<String?>, private val wheelW2: WheelView, private val wheelMenuW0: Array<String?>, private val wheelW0: WheelView, private val wheelMenuW1: Array<String>, private val myMsg2: TextView): OnWheelScrollListener {
    override fun onScrollingStarted(wheelW1: WheelView) {
    }

    override fun onScrollingFinished(wheelW1: WheelView) {
        var weightInKg: Double = 0.0
        // A null NewProfileView.thisSetting throws here, before any wheel is read.
        if(NewProfileView.thisSetting!!.weightUnit!=2) {
            // Whole part from W0 plus the scrolled W1 entry over 10.0: "62" and "3" give 62.3.
            weightInKg = wheelMenuW0[wheelW0.currentItem]!!.toInt() + (wheelMenuW1[wheelW1.currentItem].toInt()/10.0)
            myMsg2.text = "" + String.format(weightText, weightInKg)
        }
        else {
            // W2's entry is formatted first in weightText, ahead of the combined W0/W1 value.
            val valuePart1: Int = wheelMenuW2[wheelW2.currentItem]!!.toInt()
            weightInKg =  wheelMenuW0[wheelW0.currentItem]!!.toInt() + (wheelMenuW1[wheelW1.currentItem].toInt()/10.0)
            myMsg2.text = "" + String.format(weightText, valuePart1, weightInKg)
        }
    }
}
