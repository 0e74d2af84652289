/*
 * Checks the rules behind displayed values: stone and foot-inch conversions, BMI bands by age and
 * gender, body fat and calorie estimates, background choice and the progress indicator image. Each
 * test writes settings and profiles through the AppTest helpers before launch, because the screens
 * read them when they are built. It then reads the texts and drawables of the Current pages, or
 * calls BMIDesc directly with a built Profiles.
 */
package peltavik.bustan.net

import android.content.Intent
import android.widget.Button
import android.widget.ListView
import kankan.wheel.widget.WheelView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class RulesTest : AppTest() {
    @Test
    fun weightAndHeightConversions() {
        settings("weight_unit" to 2, "height_unit" to 0)
        // The 70 kg entry lies below the 80 kg target, which is why the page shows congratulations
        // and nothing remaining.
        addProfile("Sam", 100.0, 80.0, 1.8).also { addWeight(it, 70.0, nowSec() - DAY) }
        val a = launch()
        // stones and pounds on the Current page; a reached target leaves nothing remaining
        val page = currentPage(a)
        // Worked values with 1 kg = 2.20462 lb: 70 kg is 154.3 lb, or 11 st 0.3 lb; 100 kg is
        // 220.5 lb, or 15 st 10.5 lb; the 30 kg lost is 66.1 lb, or 4 st 10.1 lb.
        assertEquals(listOf("Congratulations! Sam", "11st0.3 lbs", "15st 10.5lbs", "You lost\n4st10.1 lbs", "Remaining\n0st0.0lbs"),
            listOf(R.id.textView1, R.id.CheckedTextView10, R.id.CheckedTextView04, R.id.CheckedTextView12, R.id.CheckedTextView19)
                .map { page.text(it) })
        // the weight wheels in stones, back to kilograms
        page.findViewById<Button>(R.id.button1).performClick()
        // The button starts WeightEntry for a result, so the test builds it from the recorded
        // intent.
        val e = Robolectric.buildActivity(WeightEntry::class.java, shadowOf(a).nextStartedActivityForResult.intent).setup().get()
        val wheels = listOf(R.id.wheel0, R.id.wheel1, R.id.wheel2).map { e.findViewById<WheelView>(it) }
        // The three wheels hold stones, whole pounds and tenths of a pound: 11, 0 and 3 for 11 st
        // 0.3 lb.
        assertEquals(listOf(11, 0, 3), wheels.map { it.currentItem })
        wheels[0].spin(12)
        assertEquals("12st 0.3lbs", e.findViewById<ListView>(R.id.listView1).adapter.getItem(1))
        e.findViewById<Button>(R.id.button2).performClick()
        // 12 st 0.3 lb is 168.3 lb; the result extra returns it in kilograms, as 168.3 / 2.20462.
        assertEquals(168.3 / 2.20462, shadowOf(e).resultIntent.getDoubleExtra("weight", 0.0), 1e-5)
        // graph labels in stones: 14 lb never shows as a remainder
        assertEquals(listOf("2st0.0", "10st10.0"), listOf(27.99996, 150.0).map { StoneFormat().format(it) })
        // a height in feet and inches is kept in metres
        val p = Robolectric.buildActivity(NewProfileView::class.java, Intent(a, NewProfileView::class.java).putExtra("type", 2)).setup().get()
        // Row 3 of the profile screen is height; here its wheels hold feet and inches.
        p.findViewById<ListView>(R.id.listView1).tap(3); idle()
        ShadowDialog.getLatestDialog().window!!.decorView.all<WheelView>().let { it[0].spin(5); it[1].spin(8) }
        press()
        assertEquals("5 ft 08 in", (p.findViewById<ListView>(R.id.listView1).adapter.getItem(3) as Map<*, *>)["caption"])
        // 5 ft 8 in is 68 in, and 68 × 0.0254 = 1.7272 m, which is the value kept on thisProfile.
        assertEquals(1.7272, NewProfileView.thisProfile!!.height, 1e-9)
    }

    @Test
    fun bmiBandsForAdultsAndChildren() {
        val view = currentView(launch())
        // band builds a Profiles whose birth date lies the given number of months before now, in
        // milliseconds, and passes it to BMIDesc with the BMI.
        fun band(bmi: Double, months: Int, gender: Int = 0) = view.BMIDesc(bmi, Profiles().apply {
            this.gender = gender
            birthDate = Calendar.getInstance().apply { add(Calendar.MONTH, -months) }.timeInMillis.toDouble()
        })
        val adult = listOf(15.9, 16.0, 18.4, 18.5, 25.0, 25.1, 30.1, 35.1, 40.1).map { band(it, 480) }
        assertEquals(listOf("Severely underweight", "Underweight", "Underweight", "Normal", "Normal", "Overweight",
            "Obese class I", "Obese class II", "Obese class III"), adult)
        // at 10 years boys and girls have their own limits, and children have no band past obese class I
        assertEquals(listOf("Underweight", "Normal", "Overweight", "Obese class I", "Obese class I"),
            listOf(14.0, 18.0, 19.0, 22.0, 45.0).map { band(it, 120) })
        // At 120 months a girl (gender 1) with BMI 14 or 19 counts as normal, where a boy of the
        // same age counts as underweight or overweight.
        assertEquals(listOf("Normal", "Normal", "Overweight", "Obese class I"), listOf(14.0, 19.0, 21.0, 23.0).map { band(it, 120, 1) })
        // the child limits hold up to 20 years; under two years every BMI counts as normal
        assertEquals(listOf("Normal", "Overweight", "Normal"), listOf(band(26.0, 240), band(26.0, 241), band(30.0, 12)))
    }

    @Test
    fun bodyFatAndCalorieEstimates() {
        // Both Ann and Cal are seeded with current = false, so Bob is the current profile.
        settings("measures" to 1)
        // Ann: woman of 30, sedentary; Bob: current, measured body fat, target too steep; Cal: boy of 12, target date past
        addProfile("Ann", 80.0, 65.0, 1.65, gender = 1, birth = nowSec() - 30 * 365 * DAY, target = nowSec() + 100 * DAY, current = false)
        val bob = addProfile("Bob", 120.0, 70.0, 1.8, start = nowSec() - 10 * DAY, target = nowSec() + 20 * DAY)
        addProfile("Cal", 50.0, 45.0, 1.5, birth = nowSec() - 12 * 365 * DAY, start = nowSec() - 100 * DAY,
            target = nowSec() - 10 * DAY, current = false)
        // Bob's measured 22.5 % is shown in place of an estimate.
        addMeasure(bob, nowSec() - DAY, "m1", "bodyfat" to 22.5)
        val a = launch()
        // Pages come in name order: Ann, Bob, Cal. Bob's steep target and Cal's past target date
        // both show "---" in place of a calorie figure.
        assertEquals(listOf(listOf("Body fat\n36.8 %", "Diet\n749 cal"), listOf("Body fat\n22.5 %", "Diet\n--- cal"),
            listOf("Body fat\n23.0 %", "Diet\n--- cal")),
            (0..2).map { n -> currentPage(a, n).let { listOf(it.text(R.id.CheckedTextView20), it.text(R.id.CheckedTextView13)) } })
        // without a theme colour the background follows gender
        assertEquals(listOf(R.drawable.bkg2, R.drawable.bkg1), listOf(0, 1).map { currentPage(a, it).image(R.id.image_view) })
    }

    @Test
    fun indicatorLevel() {
        addProfile("Amy", 80.0, 70.0, 1.8, current = false)
        // Ben: normal BMI, losing, below the planned line and below the last weight
        addProfile("Ben", 80.0, 70.0, 1.8).also { addWeight(it, 78.0, nowSec() - 2 * DAY); addWeight(it, 75.0, nowSec() - DAY) }
        // Cy: underweight, gaining as planned, weight unchanged since the last entry
        addProfile("Cy", 50.0, 60.0, 1.8, current = false).also { addWeight(it, 55.0, nowSec() - 2 * DAY); addWeight(it, 55.0, nowSec() - DAY) }
        val a = launch()
        // Pages in name order are Amy, Ben and Cy. Amy has no weight entries and shows level0.
        assertEquals(listOf(R.drawable.level0, R.drawable.level5, R.drawable.level4), (0..2).map { currentPage(a, it).image(R.id.imageView1) })
        // Settings are read when the screens are built, so the changed indicator setting needs a
        // new launch before Ben's page shows level0.
        settings("indicators" to 0)
        assertEquals(R.drawable.level0, currentPage(launch(), 1).image(R.id.imageView1))
    }
}
