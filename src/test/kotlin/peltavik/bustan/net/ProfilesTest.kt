package peltavik.bustan.net

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import com.google.android.material.tabs.TabLayout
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
class ProfilesTest : AppTest() {
    private fun dialog() = ShadowDialog.getLatestDialog().also { idle() }

    private fun ok() = (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick().also { idle() }

    private fun choose(item: Int) = (dialog() as AlertDialog).listView.tap(item).also { idle() }

    private fun pickDate(cal: Calendar) = (dialog() as DatePickerDialog).run {
        updateDate(cal[Calendar.YEAR], cal[Calendar.MONTH], cal[Calendar.DAY_OF_MONTH])
        getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
    }

    /** Opens Settings and presses one of its profile buttons; returns the NewProfileView it starts. */
    private fun openProfileScreen(a: PeltaVikActivity, button: Int): NewProfileView {
        a.findViewById<TabLayout>(R.id.main_tabs).getTabAt(3)!!.select(); idle()
        SettingsView2.main!!.findViewById<Button>(button).performClick()
        return Robolectric.buildActivity(NewProfileView::class.java, shadowOf(a).nextStartedActivity).setup().get().also { idle() }
    }

    private fun NewProfileView.row(position: Int) = findViewById<ListView>(R.id.listView1).tap(position).also { idle() }

    private fun currentGuid() = query("SELECT currentGUID FROM settings") { it.getString(0) }.single()

    @Test
    fun createProfileFromSettings() {
        val a = launch()
        val p = openProfileScreen(a, R.id.button2)
        p.row(1); dialog().window!!.decorView.all<EditText>().single().setText("Zoe"); ok()
        val birth = Calendar.getInstance().apply { set(1985, 4, 10) }
        p.row(2); pickDate(birth)
        p.row(3); dialog().window!!.decorView.all<WheelView>()[1].spin(75); ok()       // 1.75 m
        p.row(4); choose(1)                                                            // female
        p.row(5); choose(1)                                                            // medium frame
        p.row(7); dialog().window!!.decorView.all<WheelView>()[0].spin(92); ok()       // 92.5 kg
        p.row(8); pickDate(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -10) })
        p.row(9); (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); idle()
        dialog().window!!.decorView.all<WheelView>().let { it[0].spin(80); it[1].spin(0) }; ok()   // 80.0 kg
        p.row(10); pickDate(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 100) })
        p.row(12); choose(2)                                                           // moderate
        p.row(13); choose(6)                                                           // green
        p.findViewById<Button>(R.id.button2).performClick(); idle()
        assert(p.isFinishing)

        val row = query("SELECT name, start_weight, target_weight, height, gender, body_frame, lifeStyle, themeColor, " +
                "isDeleted, birthdate FROM profiles WHERE GUID=?", currentGuid()) { c -> (0..9).map { c.getDouble(it) } }.single()
        assertEquals(listOf(92.5, 80.0, 1.75, 1.0, 1.0, 2.0, 6.0, 0.0), row.subList(1, 9))
        assertEquals(birth.timeInMillis / 1000.0, row[9], 60.0)
        assertEquals("Zoe", (a.application as Globals).profiles!!.single().name)
        // the Current tab now shows the new profile on its green background
        a.findViewById<TabLayout>(R.id.main_tabs).getTabAt(0)!!.select(); idle()
        val page = currentPage(a)
        assertEquals("Zoe" to R.drawable.bkg6, page.text(R.id.textView1) to page.image(R.id.image_view))
    }

    @Test
    fun editThenDeleteProfile() {
        val ann = addProfile("Ann", 70.0, 60.0, 1.6)
        val bob = addProfile("Bob", 90.0, 80.0, 1.8)
        addWeight(bob, 88.0, nowSec() - DAY)
        val a = launch()
        var p = openProfileScreen(a, R.id.button1)
        assertEquals("Edit Profile", p.findViewById<android.view.View>(android.R.id.content).text(R.id.textView1))
        p.row(1); dialog().window!!.decorView.all<EditText>().single().apply { assertEquals("Bob", text.toString()) }.setText("Rob"); ok()
        p.row(13); choose(8)                                                           // red
        p.findViewById<Button>(R.id.button2).performClick(); idle()
        assertEquals(listOf("Rob" to 8), query("SELECT name, themeColor FROM profiles WHERE GUID=?", bob) { it.getString(0) to it.getInt(1) })
        assertEquals(listOf("Ann", "Rob"), (a.application as Globals).profiles!!.map { it.name })

        p = openProfileScreen(a, R.id.button1)
        p.row(15); ok()
        assert(p.isFinishing)
        assertEquals(listOf(1, 1), query("SELECT isDeleted FROM profiles WHERE GUID=? UNION ALL SELECT isDeleted FROM history " +
                "WHERE profileGUID=?", bob, bob) { it.getInt(0) })
        assertEquals(ann, currentGuid())
        assertEquals(listOf("Ann"), (a.application as Globals).profiles!!.map { it.name })
    }

    @Test
    fun selectProfileBySettingsWheelAndBySwipe() {
        val ann = addProfile("Ann", 70.0, 60.0, 1.6)
        val bob = addProfile("Bob", 90.0, 80.0, 1.8, current = false)
        val a = launch()
        val tabs = a.findViewById<TabLayout>(R.id.main_tabs)
        tabs.getTabAt(3)!!.select(); idle()
        SettingsView2.main!!.findViewById<WheelView>(R.id.profiles).spin(1); idle()
        assertEquals(bob, currentGuid())
        assertEquals("Bob", SettingsView2.main!!.text(R.id.TextView01))
        tabs.getTabAt(0)!!.select(); idle()
        assertEquals(1, ScrollView.mPager!!.currentItem)
        ScrollView.mPager!!.setCurrentItem(0, false); idle()                            // swipe back to Ann
        assertEquals(ann, currentGuid())
        assertEquals(ann, (a.application as Globals).current_guid)
    }
}
