/*
 * Checks a first launch on an empty database: the five tab titles, the new-setup texts on the
 * Current page, and which fragment each tab puts in main_container. A second test checks that the
 * lock setting makes LockScreen the first activity started.
 */
package peltavik.bustan.net

import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    @Test
    fun newDatabaseShowsTabsAndNewSetup() {
        val a = launch()
        val tabs = a.findViewById<TabLayout>(R.id.main_tabs)
        assertEquals(listOf("Current", "History", "Graph", "Settings", "Help"),
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val page = currentPage(a)
        assertEquals(listOf(a.getString(R.string.new_setup), a.getString(R.string.no_user)),
            listOf(page.text(R.id.textView1), page.text(R.id.CheckedTextView11)))
        val expected = listOf(HistoryView::class, GraphView::class, SettingsView2::class, HelpView::class, ScrollView::class)
        for ((i, k) in expected.withIndex()) {
            // (i + 1) % 5 visits tabs 1 to 4 and then 0, so the last step returns to Current and
            // expects ScrollView.
            tab(a, (i + 1) % 5)
            assertEquals(k, a.supportFragmentManager.findFragmentById(R.id.main_container)!!::class)
        }
        // With the lock off, launching starts no other activity.
        assertEquals(null, shadowOf(a).nextStartedActivity)
    }

    @Test
    fun lockScreenComesFirstWhenPinLockIsOn() {
        settings("lock" to 1)
        val next = shadowOf(launch()).nextStartedActivity
        assertEquals(LockScreen::class.java.name, next.component!!.className)
        // LockScreen is started with the type extra set to 1.
        assertEquals(1, next.getIntExtra("type", 0))
    }
}
