/*
 * Checks the History tab and the calendar it opens: row texts, deltas and level indicators, and
 * the context menu's Edit, Delete and Add on weight and measure rows. It also covers the list's
 * reload after a deletion, the date comparator and the month grid. Rows are compared as their
 * texts joined by "|", newest first after a profile header. Edits run WeightEntry or
 * MeasuresController through forResult, then the list is read again.
 */
package peltavik.bustan.net

import android.app.AlertDialog
import android.content.Intent
import android.widget.Button
import android.widget.GridView
import android.widget.ListView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class HistoryTest : AppTest() {
    private fun history(a: PeltaVikActivity) = a.also { tab(it, 1) }.findViewById<ListView>(R.id.list)
    private fun rows(list: ListView) = (0 until list.count).map { texts(list.row(it)) }
    /**
     * The level is the indicator's drawable id minus level0's, which counts on the level drawables
     * having consecutive ids.
     */
    private fun level(list: ListView, p: Int) = list.row(p).image(R.id.indicator) - R.drawable.level0

    /** Long-presses the row at [position], picks [item] of the context menu; returns the menu's items. */
    private fun contextMenu(list: ListView, position: Int, item: String): List<String> {
        // Selecting the row scrolls it into view, since a ListView has child views only for
        // visible rows; the child index is then the position less the first visible one.
        list.setSelection(position)
        idle()
        list.showContextMenuForChild(list.getChildAt(position - list.firstVisiblePosition))
        idle()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        // The menu's items are collected before the click so callers can check what it offered.
        val items = (0 until d.listView.count).map { "${d.listView.adapter.getItem(it)}" }
        shadowOf(d).clickOnItem(items.indexOf(item))
        idle()
        return items
    }

    @Test
    fun historyRowsEditDeleteAndAdd() {
        ann()
        addWeight("ann", 87.5, noon(10) / 1000, id = "w10")
        addWeight("ann", 85.8, noon(0) / 1000, "party", "w0")
        addMeasure("ann", noon(5) / 1000, "m5", "waist" to 81.28, "bodyfat" to 30.0)
        settings("measures" to 1)
        val main = Robolectric.buildActivity(PeltaVikActivity::class.java).setup().also { idle() }
        val a = main.get()
        val list = history(a)
        // the profile's header, then newest first: today, the measures, 10 days ago, the first day
        val r = rows(list)
        assertEquals(5, list.count)
        assertEquals("Ann", r[0])
        // Deltas are against the previous entry: 85.8 − 87.5 = −1.7 and 87.5 − 90.0 = −2.5.
        assertTrue(r[1], r[1].endsWith("|-1.7 kg|85.8 kg|party"))
        assertEquals(5, level(list, 1))
        assertTrue(r[2], r[2].contains("Body fat\n30.0%") && r[2].contains("Waist\n81.3 cm"))
        assertTrue(r[3], r[3].endsWith("|-2.5 kg|87.5 kg"))
        assertTrue(r[4], r[4].endsWith("|-|90.0 kg|First day"))
        // the first day lives in memory only: its menu can only add
        assertEquals(listOf("Add", "Cancel"), contextMenu(list, 4, "Cancel"))

        // edit today's entry: WeightEntry gets it, its note is changed there
        contextMenu(list, 1, "Edit")
        val edit = forResult(a, WeightEntry::class.java) { we ->
            we.findViewById<ListView>(R.id.listView1).tap(3)
            idle()
            note("party!")
            we.findViewById<Button>(R.id.button2).performClick()
        }
        assertEquals(85.8, edit.getDoubleExtra("weight", 0.0), 0.0)
        assertEquals(listOf("party!"), query("SELECT comment FROM history WHERE GUID=?", "w0") { it.getString(0) })
        // Pausing and resuming the activity reloads the list from the database, where the new note
        // now is.
        main.pause().resume()
        assertTrue(rows(list)[1].endsWith("party!"))

        // delete it: confirmed, the row is marked deleted and the list drops it
        contextMenu(list, 1, "Delete")
        press()
        // Deletion only sets isDeleted to 1; the row stays in the table.
        assertEquals("1", query("SELECT isDeleted FROM history WHERE GUID=?", "w0") { it.getString(0) }.single())
        // With today's row gone, row 1 is now the measures row.
        assertTrue(rows(list)[1].contains("Waist"))

        // add from the entry of 10 days ago: a new entry, now, with its weight to start from
        contextMenu(list, 2, "Add")
        forResult(a, WeightEntry::class.java) { it.findViewById<Button>(R.id.button2).performClick() }
        // The one row outside w0 and w10 is the new entry, holding 87.5 from the entry it was
        // added from.
        assertEquals(listOf(87.5), query("SELECT weight FROM history WHERE GUID NOT IN (?,?)", "w0", "w10") { it.getDouble(0) })
        main.pause().resume()
        // Back to five rows: the header, the new entry, the measures, 10 days ago, and the first
        // day.
        assertEquals(5, list.count)
    }

    @Test
    fun measureRowsEditAndDeleteTheEntryTheyShow() {
        ann()
        // m2 is stored first although it is newer, so the row shown must follow the date, not the
        // storage order.
        addMeasure("ann", noon(2) / 1000, "m2", "waist" to 70.0) // stored before an older one
        addMeasure("ann", noon(8) / 1000, "m8", "waist" to 90.0)
        // Bob is not current, so his measure must not appear in Ann's list.
        addProfile("Bob", 90.0, 80.0, 1.8, current = false, guid = "bob")
        addMeasure("bob", noon(1) / 1000, "b1", "waist" to 100.0)
        settings("measures" to 1)
        val a = launch()
        val list = history(a)
        assertTrue(rows(list)[1].contains("Waist\n70.0 cm"))
        contextMenu(list, 1, "Edit")
        // The activity started for Edit carries the row's Measures object in the "thismeasure"
        // extra.
        val m = shadowOf(list.context as PeltaVikActivity).nextStartedActivityForResult.intent.getSerializableExtra("thismeasure") as Measures
        assertEquals("m2" to 70.0, m.GUID to m.waist)
        contextMenu(list, 1, "Delete")
        press()
        // Only m2 is flagged deleted, and m8 now shows in row 1.
        assertEquals(listOf("m2"), query("SELECT GUID FROM measures WHERE isDeleted=?", "1") { it.getString(0) })
        assertTrue(rows(list)[1].contains("Waist\n90.0 cm"))
        // Add starts from Ann's latest measure and saves to Ann
        contextMenu(list, 1, "Add")
        forResult(a, MeasuresController::class.java) { it.findViewById<Button>(R.id.button2).performClick() }
        // The new measure belongs to Ann, and its waist of 90.0 comes from m8, the latest measure
        // left.
        assertEquals(listOf(90.0), query("SELECT waist FROM measures WHERE profileGUID=? AND GUID NOT IN (?,?)", "ann", "m2", "m8") { it.getDouble(0) })
    }

    @Test
    fun listViewRecreatedListensAgain() {
        ann()
        addWeight("ann", 85.8, noon(0) / 1000)
        val a = launch()
        history(a)
        // filterIsInstance picks the one HistoryView among the fragments.
        val f = a.supportFragmentManager.fragments.filterIsInstance<HistoryView>().single()
        // its view destroyed while the fragment stays (as on the back stack), a deletion notice is not its to handle
        a.supportFragmentManager.beginTransaction().detach(f).commitNow()
        LocalBroadcastManager.getInstance(a).sendBroadcast(Intent("deleted"))
        idle()
        a.supportFragmentManager.beginTransaction().attach(f).commitNow()
        idle()
        // the new view reloads on a deletion
        contextMenu(history(a), 1, "Delete")
        press()
        // Only the header and the first day are left, which shows the recreated view reloaded
        // after the deletion.
        assertEquals(2, history(a).count)
    }

    @Test
    fun rowsWithoutADateSortFirstAndAlike() {
        // Three rows: one with no date key, one whose date is not a number, and one dated 2.0.
        val (none, text, dated) = listOf(null, "x", "2.0").map { d -> HashMap<String, String>().apply { d?.let { put("date", it) } } }
        val sort = HistorySortAll()
        // A row with no date sorts before a dated one whichever way round they are passed, and a
        // row whose date is not a number compares equal to one with no date.
        assertEquals(listOf(-1, 1, 0, 0), listOf(sort.compare(none, dated), sort.compare(dated, none), sort.compare(none, text), sort.compare(text, none)))
    }

    @Test
    fun deltasAndIndicatorsFollowTheGoal() {
        // both start 40 days ago with 100 days to the target; at 1.85 m BMI 25 is 85.6 kg
        // Bob to gain: heavier scores
        addProfile("Bob", 60.0, 70.0, 1.85, birth = 0, start = noon(40) / 1000, target = noon(-60) / 1000, guid = "bob")
        addWeight("bob", 62.0, noon(29) / 1000)
        addWeight("bob", 61.5, noon(19) / 1000)
        ann() // to lose, current
        addWeight("ann", 85.0, noon(30) / 1000) // BMI band 2, under plan + 10 % 1, under plan 1, lighter 2: capped at 5
        addWeight("ann", 87.5, noon(20) / 1000) // 1 + 1 + 1
        addWeight("ann", 87.5, noon(16) / 1000) // same as before 1 + 1, under plan + 10 % 1, under plan 1
        fun shown() = history(launch()).let { l ->
            (1 until l.count).map { "${l.row(it).text(R.id.delta)} ${level(l, it)}" }
        }
        // Newest first: 16 days ago repeats 87.5, so its delta shows as "-"; 20 days ago is 87.5 −
        // 85.0 = +2.5; 30 days ago is 85.0 − 90.0 = −5.0; the first day has no delta and level 0.
        assertEquals(listOf("- 4", "+2.5 kg 3", "-5.0 kg 5", "- 0"), shown())
        settings("currentGUID" to "bob")
        // For Bob, who is to gain, 61.5 − 62.0 = −0.5 scores 2 while 62.0 − 60.0 = +2.0 scores 5.
        assertEquals(listOf("-0.5 kg 2", "+2.0 kg 5", "- 0"), shown())
        settings("indicators" to 0)
        // With indicators off, the deltas stay and every level is 0.
        assertEquals(listOf("-0.5 kg 0", "+2.0 kg 0", "- 0"), shown())
    }

    @Test
    fun calendarShowsTheMonthsEntries() {
        val day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        // Going day + 14 days back passes the 1st of this month by 14 days, so it always lands in
        // the previous month; lastMonth is its day of the month.
        val lastMonth = Calendar.getInstance().apply { timeInMillis = noon(day + 14) }.get(Calendar.DAY_OF_MONTH)
        ann()
        addWeight("ann", 86.0, noon(0) / 1000, "today")
        addWeight("ann", 88.0, noon(day + 14) / 1000, "last month")
        val a = launch()
        tab(a, 1)
        a.findViewById<Button>(R.id.button1).performClick()
        val cal = Robolectric.buildActivity(CalendarView::class.java, shadowOf(a).nextStartedActivity).setup().get()
        val grid = cal.findViewById<GridView>(R.id.gridView1)
        val list = cal.findViewById<ListView>(R.id.listView1)
        fun shown(p: Int) = texts(grid.row(p))
        // The first cell reading "1|" is the 1st of the month, and day d sits d − 1 cells after
        // it.
        fun cell(d: Int) = (0 until grid.count).first { shown(it).startsWith("1|") } + d - 1 // the grid starts on a Sunday
        // this month, today selected and listed
        assertEquals(SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(noon(0)), cal.text(R.id.TextView01))
        assertEquals("$day|86.0", shown(cell(day)))
        assertEquals("86.0 kg|today", texts(list.row(0)))
        // last month: its 1st is selected (no entry); a tap on the entry's day lists it
        cal.findViewById<Button>(R.id.button2).performClick()
        assertEquals(0, list.count)
        assertEquals("$lastMonth|88.0", shown(cell(lastMonth)))
        grid.tap(cell(lastMonth))
        assertEquals("88.0 kg|last month", texts(list.row(0)))
    }

    @Test
    fun calendarCellsAreLocalDaysToTheLast() {
        val zone = TimeZone.getDefault()
        // The default zone is changed for the whole JVM, so it is put back in finally whatever the
        // outcome.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"))
        try {
            // October 2026: the grid starts on 27 September in summer time and ends on Saturday the 31st
            ann()
            addWeight("ann", 86.0, Calendar.getInstance().apply { set(2026, Calendar.OCTOBER, 7, 23, 30, 0) }.timeInMillis / 1000)
            addWeight("ann", 85.0, Calendar.getInstance().apply { set(2026, Calendar.OCTOBER, 31, 12, 0, 0) }.timeInMillis / 1000)
            val a = launch()
            tab(a, 1)
            a.findViewById<Button>(R.id.button1).performClick()
            val cal = Robolectric.buildActivity(CalendarView::class.java, shadowOf(a).nextStartedActivity).setup().get()
            val now = Calendar.getInstance()
            // back is the number of months from now to October 2026. A positive value presses back
            // (button2) that many times; a negative one presses forward (button3).
            val back = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) - (2026 * 12 + Calendar.OCTOBER)
            repeat(Math.abs(back)) { cal.findViewById<Button>(if (back > 0) R.id.button2 else R.id.button3).performClick() }
            val grid = cal.findViewById<GridView>(R.id.gridView1)
            // Counting from 27 September, 7 October is cell 10 and 8 October cell 11, so the 23:30
            // entry must stay on the 7th. The last cell, the 31st, lies after summer time ends on
            // Sunday 25 October, so it shows the cells keep to local days past the switch.
            assertEquals(listOf("7|86.0", "8|", "31|85.0"), listOf(10, 11, grid.count - 1).map { texts(grid.row(it)) })
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
