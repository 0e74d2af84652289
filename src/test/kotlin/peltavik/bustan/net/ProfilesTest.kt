/*
 * Drives the profile screens under Robolectric, either by opening NewProfileView from a Settings
 * button or by seeding profiles with addProfile before launch. It then checks three things: the
 * profiles table, the application's profile list, and what the Current and Settings tabs show.
 * Every row of the profile screen opens a dialog. The helpers therefore work in pairs: row taps a
 * list position and lets the looper run, then dialog fetches the dialog that tap opened, and
 * choose, pickDate or a wheel spin followed by press answers it. A dialog helper called before its
 * row would act on whatever dialog was shown last.
 */
package peltavik.bustan.net

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import kankan.wheel.widget.WheelView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ProfilesTest : AppTest() {
    /**
     * Returns the most recently shown dialog after idling the looper, so the dialog's views exist
     * before the caller looks them up.
     */
    private fun dialog() = ShadowDialog.getLatestDialog().also { idle() }

    /**
     * The index counts from the top of the dialog's list, so choose(1) on the gender row taps the
     * second entry.
     */
    private fun choose(item: Int) = (dialog() as AlertDialog).listView.tap(item).also { idle() }

    /**
     * Calendar months are zero based, as DatePicker months are, so the three fields pass to
     * updateDate unchanged.
     */
    private fun pickDate(cal: Calendar) {
        (dialog() as DatePickerDialog).updateDate(cal[Calendar.YEAR], cal[Calendar.MONTH], cal[Calendar.DAY_OF_MONTH])
        press()
    }

    /** Opens Settings and presses one of its profile buttons; returns the NewProfileView it starts. */
    private fun openProfileScreen(a: PeltaVikActivity, button: Int): NewProfileView {
        // Tab 3 is Settings, the fourth tab title.
        tab(a, 3)
        // In Settings, button2 starts a new profile and button1 opens the current one for editing,
        // whose title is "Edit Profile".
        SettingsView2.main!!.findViewById<Button>(button).performClick()
        // The click only records the intent it started, so the test builds NewProfileView from
        // that intent and runs setup itself.
        return Robolectric.buildActivity(NewProfileView::class.java, shadowOf(a).nextStartedActivity).setup().get().also { idle() }
    }

    /**
     * Row positions used in these tests: 1 name, 2 birth date, 3 height, 4 gender, 5 frame, 7
     * start weight, 8 start date, 9 target weight, 10 target date, 12 lifestyle, 13 theme colour,
     * 15 delete.
     */
    private fun NewProfileView.row(position: Int) = findViewById<ListView>(R.id.listView1).tap(position).also { idle() }

    /** Fills the rows a new profile needs: [name], born [birth], 1.75 m, 92.5 kg ten days ago, 80.0 kg in 100 days. */
    private fun NewProfileView.fill(name: String, birth: Calendar) {
        row(1); note(name)
        row(2); pickDate(birth)
        // On the height dialog the second wheel is spun to 75, which the table later stores as
        // 1.75.
        row(3); dialog().window!!.decorView.all<WheelView>()[1].spin(75); press()      // 1.75 m
        row(7); dialog().window!!.decorView.all<WheelView>()[0].spin(92); press()      // 92.5 kg
        row(8); pickDate(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -10) })
        // Row 9 first shows a dialog that is answered with its negative button; only after that do
        // the target weight wheels appear.
        row(9); press(DialogInterface.BUTTON_NEGATIVE)
        // The first wheel holds whole kilograms and the second tenths, so 80 and 0 give the 80.0
        // read back from target_weight.
        dialog().window!!.decorView.all<WheelView>().let { it[0].spin(80); it[1].spin(0) }; press()   // 80.0 kg
        row(10); pickDate(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 100) })
    }

    /** The current profile's name as the Current page and the Settings wheel show it. */
    private fun shownCurrent(a: PeltaVikActivity): List<String> {
        tab(a, 0)
        // The pager's current item is the page of the profile that is current.
        val page = currentPage(a, ScrollView.mPager!!.currentItem).text(R.id.textView1)
        tab(a, 3)
        return listOf(page, SettingsView2.main!!.text(R.id.TextView01))
    }

    @Test
    fun createProfileFromSettings() {
        val a = launch()
        val p = openProfileScreen(a, R.id.button2)
        val birth = Calendar.getInstance().apply { set(1985, 4, 10) }
        p.fill("Zoe", birth)
        p.row(4); choose(1)                                                            // female
        p.row(5); choose(1)                                                            // medium frame
        p.row(12); choose(2)                                                           // moderate
        p.row(13); choose(6)                                                           // green
        click(p, R.id.button2)
        assert(p.isFinishing)

        // Every column is read as a double so that one list comparison covers them all. Gender 1,
        // frame 1, lifeStyle 2 and themeColor 6 are the indexes chosen above, and isDeleted is 0.
        val row = query("SELECT name, start_weight, target_weight, height, gender, body_frame, lifeStyle, themeColor, " +
                "isDeleted, birthdate FROM profiles WHERE GUID=?", setting("currentGUID")) { c -> (0..9).map { c.getDouble(it) } }.single()
        assertEquals(listOf(92.5, 80.0, 1.75, 1.0, 1.0, 2.0, 6.0, 0.0), row.subList(1, 9))
        // birthdate is kept in seconds, so the calendar's milliseconds are divided by 1000; the
        // check allows a 60 second difference.
        assertEquals(birth.timeInMillis / 1000.0, row[9], 60.0)
        assertEquals("Zoe", (a.application as Globals).profiles!!.single().name)
        // the Current tab now shows the new profile on its green background
        tab(a, 0)
        val page = currentPage(a)
        // Theme index 6 is drawn with bkg6.
        assertEquals("Zoe" to R.drawable.bkg6, page.text(R.id.textView1) to page.image(R.id.image_view))

        // a new profile that sorts first leaves Zoe current
        val zoe = setting("currentGUID")
        // Adam sorts ahead of Zoe in the profile list, but saving him does not move currentGUID
        // away from Zoe.
        openProfileScreen(a, R.id.button2).apply { fill("Adam", birth); click(this, R.id.button2) }
        assertEquals(listOf("Adam", "Zoe"), (a.application as Globals).profiles!!.map { it.name })
        assertEquals(listOf("Zoe", "Zoe"), shownCurrent(a))
        assertEquals(zoe, setting("currentGUID"))
    }

    @Test
    fun editThenDeleteProfile() {
        // addProfile returns the new profile's GUID.
        val ann = addProfile("Ann", 70.0, 60.0, 1.6)
        val bob = addProfile("Bob", 90.0, 80.0, 1.8)
        // A weight entry for Bob gives the deletion below a history row to mark.
        addWeight(bob, 88.0, nowSec() - DAY)
        val a = launch()
        var p = openProfileScreen(a, R.id.button1)
        assertEquals("Edit Profile", p.text(R.id.textView1))
        // The name dialog holds a single EditText, prefilled with the current profile's name.
        p.row(1); dialog().window!!.decorView.all<EditText>().single().apply { assertEquals("Bob", text.toString()) }.setText("Abe"); press()
        p.row(13); choose(8)                                                           // red
        click(p, R.id.button2)
        assertEquals(listOf("Abe" to 8), query("SELECT name, themeColor FROM profiles WHERE GUID=?", bob) { it.getString(0) to it.getInt(1) })
        assertEquals(listOf("Abe", "Ann"), (a.application as Globals).profiles!!.map { it.name })
        assertEquals(listOf("Abe", "Abe"), shownCurrent(a))                             // renamed, still current
        assertEquals(bob, setting("currentGUID"))

        p = openProfileScreen(a, R.id.button1)
        // Row 15 deletes the profile once its dialog is confirmed, and the screen finishes.
        p.row(15); press()
        assert(p.isFinishing)
        // Deletion only flags rows: the profile row and Bob's history row both read isDeleted = 1.
        // UNION ALL keeps both values even though they are equal.
        assertEquals(listOf(1, 1), query("SELECT isDeleted FROM profiles WHERE GUID=? UNION ALL SELECT isDeleted FROM history " +
                "WHERE profileGUID=?", bob, bob) { it.getInt(0) })
        // With Bob gone, the remaining profile, Ann, becomes current.
        assertEquals(ann, setting("currentGUID"))
        assertEquals(listOf("Ann"), (a.application as Globals).profiles!!.map { it.name })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun selectProfileBySettingsWheelAndBySwipe() {
        val ann = addProfile("Ann", 70.0, 60.0, 1.6)
        // With current = false, Ann stays current until the Settings wheel is turned.
        val bob = addProfile("Bob", 90.0, 80.0, 1.8, current = false)
        addProfile("Cy", 90.0, 80.0, 1.8, current = false, theme = 7)
        val a = launch()
        tab(a, 3)
        // Wheel item 1 is Bob, the second profile in name order.
        SettingsView2.main!!.findViewById<WheelView>(R.id.profiles).spin(1); idle()
        assertEquals(bob, setting("currentGUID"))
        assertEquals("Bob", SettingsView2.main!!.text(R.id.TextView01))
        tab(a, 0)
        // Pager pages follow the same order, so Bob's page is item 1.
        assertEquals(1, ScrollView.mPager!!.currentItem)
        ScrollView.mPager!!.setCurrentItem(2, false); idle()                            // Cy's page: her name on her cyan picture
        assertEquals("Cy", currentPage(a, 2).text(R.id.textView1))
        // NATIVE graphics mode makes draw produce real pixels, so the decor view is rendered into
        // a bitmap of its own size.
        val screen = a.window.decorView.let { v -> Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) } }
        // The pixel compared sits 10 px from the left edge, half way down the screen, against the
        // top-left pixel of the bkg7 picture.
        assertEquals(BitmapFactory.decodeResource(a.resources, R.drawable.bkg7).getPixel(0, 0), screen.getPixel(10, screen.height / 2))
        ScrollView.mPager!!.setCurrentItem(0, false); idle()                            // swipe back to Ann
        assertEquals(ann, setting("currentGUID"))
        // Paging back changes both the stored currentGUID setting and the application's
        // current_guid.
        assertEquals(ann, (a.application as Globals).current_guid)
    }
}
