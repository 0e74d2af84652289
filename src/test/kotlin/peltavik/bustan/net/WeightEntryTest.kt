/*
 * Follows one weight from entry to storage. The Current page's button1 starts WeightEntry for a
 * result, and the wheels, date dialog and note dialog fill it in. The result is then handed back
 * by hand through receiveResult. The saved history row, the Current page and Globals.history are
 * checked, and a second launch on the same database must show the entries again.
 */
package peltavik.bustan.net

import android.app.Activity
import android.widget.Button
import android.widget.DatePicker
import android.widget.ListView
import android.widget.TimePicker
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
class WeightEntryTest : AppTest() {
    @Test
    fun enteredWeightIsSavedShownAndKept() {
        val guid = addProfile("Max", 100.0, 80.0, 1.8)
        addWeight(guid, 94.0, nowSec() - 2 * DAY)
        val a = launch()
        currentPage(a).findViewById<Button>(R.id.button1).performClick()
        val request = shadowOf(a).nextStartedActivityForResult.intent
        val e = Robolectric.buildActivity(WeightEntry::class.java, request).setup().get()
        val list = e.findViewById<ListView>(R.id.listView1)
        // Row 1 starts from the latest history weight, the 94.0 kg entered two days ago, not from
        // the 100 kg start.
        assertEquals("94.0 kg", list.adapter.getItem(1))
        e.findViewById<WheelView>(R.id.wheel1).spin(92)
        e.findViewById<WheelView>(R.id.wheel2).spin(4)
        // wheel1 gives whole kilograms and wheel2 tenths, so 92 and 4 read 92.4 kg.
        assertEquals("92.4 kg", list.adapter.getItem(1))

        // Yesterday at 07:30 local time. The seconds stay as they are now, and the 60-second
        // tolerance below absorbs them.
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1); set(Calendar.HOUR_OF_DAY, 7); set(Calendar.MINUTE, 30) }
        list.tap(2); idle()
        ShadowDialog.getLatestDialog().apply {
            findViewById<DatePicker>(R.id.datePicker1).updateDate(day[Calendar.YEAR], day[Calendar.MONTH], day[Calendar.DAY_OF_MONTH])
            findViewById<TimePicker>(R.id.timePicker1).apply { hour = 7; minute = 30 }
            findViewById<Button>(R.id.Button02).performClick()
        }
        list.tap(3); idle()
        note("after a run")
        e.findViewById<Button>(R.id.button2).performClick()
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, shadowOf(e).resultIntent)
        idle()

        // Only the new entry has a comment, which singles it out from the 94 kg one.
        val row = query("SELECT weight, date, comment, profileGUID FROM history WHERE comment<>''") {
            listOf(it.getDouble(0), it.getDouble(1), it.getString(2), it.getString(3)) }.single()
        assertEquals(listOf(92.4, "after a run", guid), listOf(row[0], row[2], row[3]))
        assertEquals(day.timeInMillis / 1000.0, row[1] as Double, 60.0)
        assertEquals("92.4 kg", currentPage(a).text(R.id.CheckedTextView10))
        assert((a.application as Globals).history!!.any { it.currentWeight == 92.4 && it.comment == "after a run" })

        // a weight saved through saveWeight is there after a restart on the same database
        PeltaVikActivity.saveWeight(91.0, System.currentTimeMillis().toDouble(), "scale", null, 1, guid, 1, 0)
        val b = launch()
        // Entries with ID -1 are left out; the rest, sorted by date, run from two days ago through
        // yesterday to now.
        assertEquals(listOf(94.0, 92.4, 91.0), (b.application as Globals).history!!.filter { it.ID != -1 }
            .sortedBy { it.currentDate }.map { it.currentWeight })
        assertEquals("91.0 kg", currentPage(b).text(R.id.CheckedTextView10))
    }
}
