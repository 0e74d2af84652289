/*
 * Same update as Listener10, run when wheel W2 stops. The W0 and W1 entries are always combined,
 * and the scrolled wheel's own entry is only read when weightUnit is 2.
 */
package peltavik.bustan.net

import android.widget.TextView
import kankan.wheel.widget.OnWheelScrollListener
import kankan.wheel.widget.WheelView

class NewProfileViewWeightListener12(private val weightText: String, private val wheelMenuW2: Array<String?>, private val wheelMenuW0: Array<String?>, private val wheelW0: WheelView, private val wheelMenuW1: Array<String>, private val wheelW1: WheelView, private val myMsg2: TextView): OnWheelScrollListener {
    override fun onScrollingStarted(wheelW2: WheelView) {
    }

    override fun onScrollingFinished(wheelW2: WheelView) {
        var weightInKg: Double = 0.0
        // Outside unit 2, moving W2 still rewrites the label, but with a value that does not
        // depend on W2.
        if(NewProfileView.thisSetting!!.weightUnit!=2) {
            weightInKg = wheelMenuW0[wheelW0.currentItem]!!.toInt() + (wheelMenuW1[wheelW1.currentItem].toInt()/10.0)
            myMsg2.text = "" + String.format(weightText, weightInKg)
        }
        else {
            // W2 entries are nullable, so a null at the current index throws at the !! check.
            val valuePart1: Int = wheelMenuW2[wheelW2.currentItem]!!.toInt()
            weightInKg =  wheelMenuW0[wheelW0.currentItem]!!.toInt() + (wheelMenuW1[wheelW1.currentItem].toInt()/10.0)
            myMsg2.text = "" + String.format(weightText, valuePart1, weightInKg)
        }
    }
}
