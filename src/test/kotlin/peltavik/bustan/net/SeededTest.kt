package peltavik.bustan.net

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Helpers of the measures, history, graph, advanced-settings and help tests. */
abstract class SeededTest : AppTest() {
    /** Local noon [n] days ago, in milliseconds (n < 0: days ahead). */
    fun noon(n: Int): Long = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_YEAR, -n); set(Calendar.HOUR_OF_DAY, 12); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /** Launches once (the app copies its database), lets [rows] fill it, launches again (the app loads at start). */
    fun launchWith(rows: SQLiteDatabase.() -> Unit): ActivityController<PeltaVikActivity> {
        Robolectric.buildActivity(PeltaVikActivity::class.java).setup().destroy()
        db().use { it.rows() }
        return Robolectric.buildActivity(PeltaVikActivity::class.java).setup().also { idle() }
    }

    private fun SQLiteDatabase.put(table: String, vararg v: Pair<String, Any>) =
        insert(table, null, ContentValues().apply { for ((k, x) in v) put(k, "$x") })

    /** Profile [guid], made current: 1.85 m, starts [startDaysAgo] days ago, its target 100 days later. */
    fun SQLiteDatabase.profile(guid: String, name: String, start: Double, target: Double, startDaysAgo: Int = 40) {
        put("profiles", "name" to name, "GUID" to guid, "start_weight" to start, "target_weight" to target, "height" to 1.85,
            "startdate" to noon(startDaysAgo) / 1000, "targetdate" to noon(startDaysAgo - 100) / 1000)
        settings("currentGUID" to guid)
    }

    fun SQLiteDatabase.weight(guid: String, kg: Double, daysAgo: Int, comment: String = "") =
        put("history", "weight" to kg, "date" to noon(daysAgo) / 1000, "comment" to comment, "GUID" to "w$daysAgo", "profileGUID" to guid)

    fun SQLiteDatabase.measure(guid: String, daysAgo: Int, vararg cm: Pair<String, Double>) =
        put("measures", "date" to noon(daysAgo) / 1000, "GUID" to "m$daysAgo", "profileGUID" to guid, *cm)

    fun SQLiteDatabase.settings(vararg v: Pair<String, Any>) =
        update("settings", ContentValues().apply { for ((k, x) in v) put(k, "$x") }, "_id=0", null)

    fun setting(name: String) = query("SELECT $name FROM settings") { it.getString(0) }.single()

    fun tab(a: PeltaVikActivity, position: Int) {
        a.findViewById<TabLayout>(R.id.main_tabs).getTabAt(position)!!.select()
        idle()
    }

    /** Starts the [cls] activity [from] asked a result of, lets [act] work it and hands the result back. */
    fun <T : Activity> forResult(from: Activity, cls: Class<T>, act: (T) -> Unit): Intent {
        val started = shadowOf(from).nextStartedActivityForResult.intent
        assertEquals(cls.name, started.component!!.className)
        val c = Robolectric.buildActivity(cls, started).setup().get().also { idle(); act(it); idle() }
        shadowOf(from).receiveResult(started, shadowOf(c).resultCode, shadowOf(c).resultIntent)
        idle()
        return started
    }

    /** Long-presses the row at [position], picks [item] of the context menu; returns the menu's items. */
    fun contextMenu(list: ListView, position: Int, item: String): List<String> {
        list.setSelection(position)
        idle()
        list.showContextMenuForChild(list.getChildAt(position - list.firstVisiblePosition))
        idle()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        val items = (0 until d.listView.count).map { "${d.listView.adapter.getItem(it)}" }
        shadowOf(d).clickOnItem(items.indexOf(item))
        idle()
        return items
    }

    /** Types [text] into the note dialog on top and presses OK. */
    fun note(text: String) {
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        edit(d.window!!.decorView)!!.setText(text)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun edit(v: View): EditText? =
        v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }

    fun ListView.row(position: Int): View = adapter.getView(position, null, this)

    fun ListView.clickRow(position: Int) = performItemClick(row(position), position, adapter.getItemId(position))

    /** The texts of the visible TextViews under [v], joined by "|". */
    fun texts(v: View): String = texts0(v).joinToString("|")

    private fun texts0(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf("${v.text}")
        v is ViewGroup -> (0 until v.childCount).flatMap { texts0(v.getChildAt(it)) }
        else -> emptyList()
    }
}
