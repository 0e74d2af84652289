/*
 * Checks entering body measures. The dial must keep a value set above its range start, and
 * MeasuresView turns measures on and leaves single ones out. MeasuresController saves dial values
 * and a note for the current profile, and its edits must survive the activity being recreated.
 * Values are set by scrolling the dial's inner HorizontalScrollView, the way a finger would.
 */
package peltavik.bustan.net

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ListView
import android.widget.RadioButton
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class MeasuresTest : AppTest() {
    @Test
    fun dialShowsAValueSetAboveItsRangeStart() {
        val a = launch()
        val mc = Robolectric.buildActivity(MeasuresController::class.java,
            Intent(a, MeasuresController::class.java).putExtra("thismeasure", Measures().apply { comment = "" })).setup().get()
        val dial = mc.findViewById<DialViewPicker>(R.id.myScrollingValuePicker)
        // With the range 10 to 110 and the value 50, the dial must still read 50 after layout, not
        // the range start.
        dial.setDialRange(10, 110)
        dial.setCurrentValue(50.0)
        idle()
        assertEquals(50.0, dial.currentValue, 0.0)
    }

    @Test
    fun chooseMeasuresThenEnterThem() {
        ann()
        val a = launch()

        // MeasuresView (Advanced settings -> Measures): measures on, the neck left out
        val mv = Robolectric.buildActivity(MeasuresView::class.java, Intent(a, MeasuresView::class.java)).setup().get()
        val choices = mv.findViewById<ListView>(R.id.listView1)
        // The choice list stays hidden until measures are turned on.
        assertEquals(View.GONE, choices.visibility)
        mv.findViewById<RadioButton>(R.id.button_enabled).performClick()
        assertEquals(View.VISIBLE, choices.visibility)
        assertEquals("Neck|Enabled", texts(choices.row(2)))
        choices.tap(2)
        assertEquals("Neck|Disabled", texts(choices.row(2)))
        // Both settings columns are read at once: measures is on (1) and neck is off (0).
        assertEquals("1|0", setting("measures || '|' || neck"))

        // Current page: "+" -> enter measures: MeasuresController for the current profile
        currentPage(a).findViewById<Button>(R.id.button1).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The popup's click listener is called directly with the addmeasure item, as a tap on it
        // would.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.addmeasure))
        forResult(a, MeasuresController::class.java) { mc ->
            val list = mc.findViewById<ListView>(R.id.listView1)
            val dial = mc.findViewById<DialViewPicker>(R.id.myScrollingValuePicker).getChildAt(0) as HorizontalScrollView
            // date and note, then the measures shown: body fat first (on the dial), no neck
            assertEquals(listOf("DATE", "MEASURES", "Body fat|0.0%", "Shoulders|0.0 cm"), listOf(0, 3, 4, 5).map { texts(list.row(it)) })
            dial.scrollTo(25 * 160, 0) // 160 px a percent
            // Tapping waist moves the dial to that measure; body fat keeps the 25.0 set by the
            // scroll before.
            list.tap(7) // waist
            idle()
            dial.scrollTo(805 * 10, 0) // 100 px a centimetre
            // 8050 px at 100 px a centimetre is 80.5 cm.
            assertEquals("Waist|80.5 cm", texts(list.row(7)))
            list.tap(2)
            idle()
            note("tape")
            mc.findViewById<Button>(R.id.button2).performClick()
        }
        // Neck stays 0.0 since it was never shown, and profileGUID is the current profile, ann.
        assertEquals(listOf("25.0 80.5 0.0 tape ann"), query("SELECT bodyfat, waist, neck, comment, profileGUID FROM measures") {
            "${it.getDouble(0)} ${it.getDouble(1)} ${it.getDouble(2)} ${it.getString(3)} ${it.getString(4)}" })
        // The saved measure is also added to the in-memory list g.measures.
        assertEquals(80.5, PeltaVikActivity.g!!.measures!!.single().waist, 0.0)
    }

    @Test
    fun editsOutliveRotation() {
        ann()
        launch()
        val c = Robolectric.buildActivity(MeasuresController::class.java, Intent(app, MeasuresController::class.java)
            .putExtra("thismeasure", Measures().apply { profileGUID = "ann"; comment = "" })).setup()
        (c.get().findViewById<DialViewPicker>(R.id.myScrollingValuePicker).getChildAt(0) as HorizontalScrollView).scrollTo(25 * 160, 0)
        c.get().findViewById<ListView>(R.id.listView1).tap(2)
        idle()
        note("tape")
        // recreate() destroys and rebuilds the activity as rotation does, so the dial value and
        // note typed before must come through it.
        c.recreate()
        idle()
        c.get().findViewById<Button>(R.id.button2).performClick()
        // The result carries the edited Measures in the "thismeasure" extra.
        val m = shadowOf(c.get()).resultIntent.getSerializableExtra("thismeasure") as Measures
        assertEquals("25.0 tape", "${m.bodyfat} ${m.comment}")
    }
}
