/*
 * Checks that unit choices on the settings tab are stored, applied at once and kept. Three radio
 * taps change the settings row, the profile editor opened from button1 then shows the height in
 * feet and inches, and a fresh launch shows the Current page in pounds and kilojoules.
 */
package peltavik.bustan.net

import android.widget.Button
import android.widget.ListView
import android.widget.RadioButton
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UnitsTest : AppTest() {
    @Test
    fun unitsChosenInSettingsAreKeptAndApplied() {
        addProfile("Max", 100.0, 80.0, 1.8, lifeStyle = 2).also { addWeight(it, 94.0, nowSec() - DAY) }
        val a = launch()
        tab(a, 3)
        for (b in intArrayOf(R.id.button_pounds, R.id.button_feet, R.id.button_joules))
            SettingsView2.main!!.findViewById<RadioButton>(b).performClick()
        assertEquals(listOf(0, 0, 1), query("SELECT weight_unit, height_unit, energy_unit FROM settings") {
            (0..2).map { i -> it.getInt(i) } }.single())

        // the profile screen gives the height in feet and inches
        SettingsView2.main!!.findViewById<Button>(R.id.button1).performClick()
        val p = Robolectric.buildActivity(NewProfileView::class.java, shadowOf(a).nextStartedActivity).setup().get()
        // 1.8 m is 5.906 ft, i.e. 5 ft 10.87 in, shown as 10 in, so the inches are cut off rather
        // than rounded.
        assertEquals("5 ft 10 in", (p.findViewById<ListView>(R.id.listView1).adapter.getItem(3) as Map<*, *>)["caption"])

        // a new start reads the units back and the Current page shows pounds and kilojoules
        val page = currentPage(launch())
        // 94 kg is 207.2 lb; the 6 kg lost since the 100 kg start is 13.2 lb, and the 14 kg left
        // to the 80 kg target is 30.9 lb, at 2.20462 lb per kg.
        assertEquals(listOf("207.2 lbs", "You lost\n13.2 lbs", "Remaining\n30.9 lbs", "Diet\n5317 kJ"),
            listOf(R.id.CheckedTextView10, R.id.CheckedTextView12, R.id.CheckedTextView19, R.id.CheckedTextView13).map { page.text(it) })
    }
}
