package peltavik.bustan.net

import android.content.ContentValues
import android.view.View
import androidx.fragment.app.FragmentActivity
import org.robolectric.RuntimeEnvironment
import java.util.UUID

/** Test data put straight into the app's database; the next launch loads it. Dates in epoch seconds. */
const val DAY = 86400L

fun nowSec() = System.currentTimeMillis() / 1000

/** The app's database, copied as on a first start if not there yet. */
fun appDb() = DataBaseHelper.getInstance(RuntimeEnvironment.getApplication())!!.apply { createDataBase() }

private fun AppTest.insert(table: String, v: ContentValues) = appDb().let { db().use { it.insertOrThrow(table, null, v) } }

/** Adds a profile and makes it the current one (unless [current] is false); returns its GUID. */
fun AppTest.addProfile(name: String, startKg: Double, targetKg: Double, heightM: Double, gender: Int = 0,
                       birth: Long = nowSec() - 40 * 365 * DAY, start: Long = nowSec() - 30 * DAY,
                       target: Long = nowSec() + 60 * DAY, theme: Int = 0, lifeStyle: Int = 0,
                       current: Boolean = true): String {
    val guid = UUID.randomUUID().toString()
    insert("profiles", ContentValues().apply {
        put("name", name); put("start_weight", startKg); put("target_weight", targetKg); put("height", heightM)
        put("gender", gender); put("birthdate", birth); put("startdate", start); put("targetdate", target)
        put("GUID", guid); put("themeColor", theme); put("lifeStyle", lifeStyle)
    })
    if (current) appDb().updateSettings("currentGUID", guid)
    return guid
}

/** Adds a history entry for the profile [guid]. */
fun AppTest.addWeight(guid: String, kg: Double, date: Long) = insert("history", ContentValues().apply {
    put("weight", kg); put("date", date); put("GUID", UUID.randomUUID().toString()); put("profileGUID", guid)
})

/** The Current page (CurrentView) showing profile number [num] in name order. */
fun currentPage(activity: FragmentActivity, num: Int = 0): View =
    activity.supportFragmentManager.fragments.filterIsInstance<ScrollView>().single().childFragmentManager
        .fragments.filterIsInstance<CurrentView>().single { it.mNum == num }.cv!!

/** Every view of type [T] under this one, in layout order. */
inline fun <reified T : View> View.all(): List<T> = tree(this).filterIsInstance<T>()

fun tree(v: View): List<View> = listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { tree(g.getChildAt(it)) } } ?: emptyList())

/** Turns a wheel to [item] as a short drag ending there would: its scrolling listeners are told. */
fun kankan.wheel.widget.WheelView.spin(item: Int) {
    currentItem = item
    for (a in intArrayOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP))
        dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, a, 1f, 1f, 0))
}

/** Taps row [position] of a list as the user would. */
fun android.widget.ListView.tap(position: Int) = performItemClick(null, position, position.toLong())

/** The text a view of the page shows. */
fun View.text(id: Int) = findViewById<android.widget.TextView>(id).text.toString()

/** The drawable resource an ImageView of the page shows. */
fun View.image(id: Int) = org.robolectric.Shadows.shadowOf(findViewById<android.widget.ImageView>(id).drawable).createdFromResId
