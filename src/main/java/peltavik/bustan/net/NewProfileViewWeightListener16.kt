/*
 * Rebuilds a second weight label, myMsg3, from captured wheels W3, W4 and W5 when any wheel it is
 * registered on stops. It never reads the scrolled wheel itself, so the result depends only on the
 * captured wheels and the shared weightUnit setting.
 */
package peltavik.bustan.net

import android.widget.TextView
import kankan.wheel.widget.OnWheelScrollListener
import kankan.wheel.widget.WheelView

class NewProfileViewWeightListener16(private val weightText2: String, private val wheelMenuW5: Array<String?>, private val wheelW5: WheelView, private val wheelMenuW3: Array<String?>, private val wheelW3: WheelView, private val wheelMenuW4: Array<String>, private val wheelW4: WheelView, private val myMsg3: TextView): OnWheelScrollListener {
    override fun onScrollingStarted(wheelW: WheelView) {
    }

    override fun onScrollingFinished(wheelW: WheelView) {
        var weightInKg: Double = 0.0
        // weightText2 needs one placeholder outside unit 2 and two for unit 2.
        if(NewProfileView.thisSetting!!.weightUnit!=2) {
            // W4 adds tenths to W3: "80" and "9" give 80 + 9/10.0 = 80.9.
            weightInKg = wheelMenuW3[wheelW3.currentItem]!!.toInt() + (wheelMenuW4[wheelW4.currentItem].toInt()/10.0)
            myMsg3.text = "" + String.format(weightText2, weightInKg)
        }
        else {
            val valuePart1: Int = wheelMenuW5[wheelW5.currentItem]!!.toInt()
            weightInKg =  wheelMenuW3[wheelW3.currentItem]!!.toInt() + (wheelMenuW4[wheelW4.currentItem].toInt()/10.0)
            myMsg3.text = "" + String.format(weightText2, valuePart1, weightInKg)
        }
    }
}
