/*
 * Seeds the app's database and drives its screens for Robolectric tests. addProfile, addWeight,
 * addMeasure and settings write rows through the app's DataBaseHelper, and the next launch reads
 * those rows, so they must run before the activity under test starts. The UI helpers then act as a
 * user would: selecting tabs, clicking, spinning wheels, tapping rows, pressing dialog buttons and
 * finishing activities started for a result. Most of them call idle() so the app's reaction has
 * run before anything is checked. Reading back relies on tree, a depth-first walk that texts and
 * all build on.
 */
package peltavik.bustan.net

import android.app.Activity
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar
import java.util.UUID

/** Test data put straight into the app's database; the next launch loads it. Dates in epoch seconds. */
const val DAY = 86400L

/**
 * Whole seconds since the epoch; the integer division drops the milliseconds, so 5,999 ms gives 5.
 */
fun nowSec() = System.currentTimeMillis() / 1000

/** Local noon [n] days ago, in milliseconds (n < 0: days ahead). */
fun noon(n: Int): Long = Calendar.getInstance().apply {
    // The calendar moves by -n days before the clock is fixed at 12:00:00.000, so every call on
    // one day gives the same value. For n = 40 that is noon 40 days back; add() rolls into the
    // previous year when needed.
    add(Calendar.DAY_OF_YEAR, -n); set(Calendar.HOUR_OF_DAY, 12); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
}.timeInMillis

/**
 * A getter, not a stored value, so each use reaches the application Robolectric set up for the
 * running test.
 */
val app get() = RuntimeEnvironment.getApplication()

/** The app's database, copied as on a first start if not there yet. */
fun appDb() = DataBaseHelper.getInstance(app)!!.apply { createDataBase() }

/** Sets columns of the settings row. */
fun settings(vararg v: Pair<String, Any>) = v.forEach { (k, x) -> appDb().updateSettings(k, "$x") }

fun AppTest.setting(col: String) = query("SELECT $col FROM settings") { it.getString(0) }.single()

/**
 * appDb() runs first so the database exists before db() opens it; use closes that handle
 * afterwards. insertOrThrow throws on a rejected row instead of returning -1.
 */
private fun AppTest.insert(table: String, v: ContentValues) = appDb().let { db().use { it.insertOrThrow(table, null, v) } }

/** Adds a profile and makes it the current one (unless [current] is false); returns its GUID. */
fun AppTest.addProfile(name: String, startKg: Double, targetKg: Double, heightM: Double, gender: Int = 0,
                       birth: Long = nowSec() - 40 * 365 * DAY, start: Long = nowSec() - 30 * DAY,
                       target: Long = nowSec() + 60 * DAY, theme: Int = 0, lifeStyle: Int = 0,
                       current: Boolean = true, guid: String = UUID.randomUUID().toString(), sync: Int = 0): String {
    insert("profiles", ContentValues().apply {
        put("name", name); put("start_weight", startKg); put("target_weight", targetKg); put("height", heightM)
        put("gender", gender); put("birthdate", birth); put("startdate", start); put("targetdate", target)
        put("GUID", guid); put("themeColor", theme); put("lifeStyle", lifeStyle); put("syncStatus", sync)
    })
    // With current false the row is only added, and currentGUID keeps naming the profile that was
    // current before.
    if (current) appDb().updateSettings("currentGUID", guid)
    return guid
}

/** Ann ("ann"): 90 kg to 80 kg, 1.85 m, from local noon [startDaysAgo] days ago for 100 days; made current. */
fun AppTest.ann(startDaysAgo: Int = 40) = addProfile("Ann", 90.0, 80.0, 1.85, birth = 0, start = noon(startDaysAgo) / 1000,
    target = noon(startDaysAgo - 100) / 1000, guid = "ann")

/** Adds a history entry for the profile [guid]. */
fun AppTest.addWeight(guid: String, kg: Double, date: Long, comment: String = "", id: String = UUID.randomUUID().toString()) =
    insert("history", ContentValues().apply {
        put("weight", kg); put("date", date); put("comment", comment); put("GUID", id); put("profileGUID", guid)
    })

/** Adds a measures entry, e.g. "waist" to 80.0, for the profile [guid]. */
fun AppTest.addMeasure(guid: String, date: Long, id: String, vararg cm: Pair<String, Double>) = insert("measures", ContentValues().apply {
    // Each pair's first value is used as a column name, so it must be a column of measures or
    // insertOrThrow throws; with no pairs only the date and ids are stored.
    put("date", date); put("GUID", id); put("profileGUID", guid); for ((k, x) in cm) put(k, x)
})

/** The Current page fragment showing profile number [num] in name order, and its view. */
fun currentView(activity: FragmentActivity, num: Int = 0): CurrentView =
    activity.supportFragmentManager.fragments.filterIsInstance<ScrollView>().single().childFragmentManager
        .fragments.filterIsInstance<CurrentView>().single { it.mNum == num }

fun currentPage(activity: FragmentActivity, num: Int = 0): View = currentView(activity, num).cv!!

/**
 * Tabs count from 0; a position with no tab makes getTabAt return null and !! throw.
 */
fun AppTest.tab(a: Activity, position: Int) {
    a.findViewById<TabLayout>(R.id.main_tabs).getTabAt(position)!!.select()
    idle()
}

fun AppTest.click(a: Activity, id: Int) {
    a.findViewById<View>(id).performClick()
    idle()
}

/** Every view of type [T] under this one, in layout order. */
inline fun <reified T : View> View.all(): List<T> = tree(this).filterIsInstance<T>()

/** This view and those under it, in layout order; with [visible], none hidden or under a hidden one. */
fun tree(v: View, visible: Boolean = false): List<View> = if (visible && v.visibility != View.VISIBLE) emptyList() else
    listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { tree(g.getChildAt(it), visible) } } ?: emptyList())

/** The texts of the visible TextViews under [v], joined by "|". */
fun texts(v: View): String = tree(v, true).filterIsInstance<TextView>().joinToString("|") { "${it.text}" }

/** Turns a wheel to [item] as a short drag ending there would: its scrolling listeners are told. */
fun kankan.wheel.widget.WheelView.spin(item: Int) {
    // Setting currentItem first means the zero-length gesture that follows, a down and an up at
    // (1, 1), ends on [item] itself.
    currentItem = item
    for (a in intArrayOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP))
        dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, a, 1f, 1f, 0))
}

/** Row [position] of a list, as its adapter makes it. */
fun AdapterView<*>.row(position: Int): View = adapter.getView(position, null, this)

/** Taps row [position] of a list as the user would. */
fun AdapterView<*>.tap(position: Int) = performItemClick(row(position), position, adapter.getItemId(position))

/** The text a view of the page shows. */
fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

fun Activity.text(id: Int) = window.decorView.text(id)

/** The drawable resource an ImageView of the page shows. */
fun View.image(id: Int) = shadowOf(findViewById<android.widget.ImageView>(id).drawable).createdFromResId

/** Presses [which] button of the dialog on top. */
fun AppTest.press(which: Int = DialogInterface.BUTTON_POSITIVE) {
    idle()
    // The framework AlertDialog is tried first and the AndroidX one otherwise; any other dialog
    // type, or a missing button, ends in an exception.
    ShadowDialog.getLatestDialog().let { (it as? android.app.AlertDialog)?.getButton(which) ?: (it as AlertDialog).getButton(which) }.performClick()
    idle()
}

/** Types [text] into the note dialog on top and presses OK. */
fun AppTest.note(text: String) {
    ShadowDialog.getLatestDialog().window!!.decorView.all<EditText>().single().setText(text)
    press()
}

/** Starts the [cls] activity [from] asked a result of, lets [act] work it and hands the result back. */
fun <T : Activity> AppTest.forResult(from: Activity, cls: Class<T>, act: (T) -> Unit): Intent {
    // nextStartedActivityForResult removes the oldest pending request from the shadow's list, so
    // each call consumes one; with none pending it is null and .intent throws.
    val started = shadowOf(from).nextStartedActivityForResult.intent
    assertEquals(cls.name, started.component!!.className)
    val c = Robolectric.buildActivity(cls, started).setup().get().also { idle(); act(it); idle() }
    // resultCode and resultIntent are what the activity passed to setResult; receiveResult hands
    // them to the caller's onActivityResult.
    shadowOf(from).receiveResult(started, shadowOf(c).resultCode, shadowOf(c).resultIntent)
    idle()
    return started
}
