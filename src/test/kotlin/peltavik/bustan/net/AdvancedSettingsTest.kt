/*
 * Robolectric tests that drive the Advanced settings screen as a user would, opening it from the
 * settings tab and checking both the shown rows and the stored settings. They cover the section
 * list and the screens its rows open, and setting, changing, using and resetting the PIN lock.
 * They also cover the weight badge notification, e-mail export, the on/off switches, the PIN entry
 * rules, and a settings write racing close(). Each child screen is built from the intent the
 * previous screen recorded, then driven directly.
 */
package peltavik.bustan.net

import android.app.NotificationManager
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AdvancedSettingsTest : AppTest() {
    /** Settings tab -> Advanced, as the user opens it. */
    private fun advanced(a: PeltaVikActivity): Advanced {
        tab(a, 3)
        a.findViewById<Button>(R.id.button3).performClick()
        // Built from the recorded intent rather than launched, then idled so its queued work
        // finishes before the test reads it.
        return Robolectric.buildActivity(Advanced::class.java, shadowOf(a).nextStartedActivity).setup().get().also { idle() }
    }

    private fun Advanced.list() = findViewById<ListView>(R.id.listView1a)

    /** Clicks row [position], then item [choice] of the dialog it opens. */
    private fun Advanced.choose(position: Int, choice: Int) {
        list().tap(position)
        idle()
        // The dialog is the most recent one shown, the one the row click opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice)
        idle()
    }

    /**
     * Sets the field once per character, so the lock screen sees one text change per digit.
     */
    private fun LockScreen.type(digits: String) = digits.forEach { findViewById<EditText>(R.id.EditText05).setText("$it") }

    /** The lock screen the app shows first on its next start. */
    private fun lockScreen() = Robolectric.buildActivity(LockScreen::class.java, shadowOf(launch()).nextStartedActivity).setup().get()

    /**
     * Taps the lock screen's forgot button, opens the screen it started, enters the password and
     * submits it.
     */
    private fun forgot(ls: LockScreen, password: String): ForgotPassword {
        ls.findViewById<Button>(R.id.Button03).performClick()
        return Robolectric.buildActivity(ForgotPassword::class.java, shadowOf(ls).nextStartedActivity).setup().get().apply {
            findViewById<EditText>(R.id.editText1).setText(password)
            findViewById<Button>(R.id.button1).performClick()
        }
    }

    @Test
    fun sectionListShowsHeadersAndRowsAndOpensWhatTheyName() {
        ann()
        val adv = advanced(launch())
        val list = adv.list()
        // Rows read as title|caption and headers stand alone. Positions count headers, so PRIVACY
        // is 0 and Measures is 8.
        assertEquals(listOf("PRIVACY", "PIN lock|Off", "Change PIN|", "OPTIONS", "Weight badge|Off", "Export by email|",
            "Synchronization|Buy", "Indicator bars|On", "Measures|Off", "GRAPH", "Trend line|On", "Lowest weight|On",
            "INTEGRATION", "Withings|Disabled", "Fitbit Aria|Disabled", "Garmin|Disabled", "WiT scale|Disabled", "Google Fit|Disabled"),
            (0 until list.count).map { texts(list.row(it)) })
        for ((position, screen) in listOf(8 to MeasuresView::class, 13 to WithingView::class, 14 to AriaView::class,
                15 to GarminView::class, 16 to WitView::class, 17 to HealthView::class)) {
            list.tap(position)
            // nextStartedActivity takes the intent off the queue, so each tap is checked against
            // its own start.
            assertEquals(screen.java.name, shadowOf(adv).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun pinLockSetChangeUnlockAndForgot() {
        ann()
        // The stored sync password is the md5 of secret, which the forgot flow checks against.
        settings("email" to "ann@example.com", "password" to PeltaVikActivity.md5("secret"))
        val adv = advanced(launch())
        // the lock switched on asks for a PIN; Change PIN asks again
        adv.choose(1, 1)
        forResult(adv, LockScreen::class.java) { it.type("1234"); it.findViewById<Button>(R.id.Button02).performClick() }
        // The SQL joins two columns with '|', so 1|1234 means the lock is on with PIN 1234.
        assertEquals("1|1234", setting("lock || '|' || PIN"))
        assertEquals("PIN lock|On", texts(adv.list().row(1)))
        adv.list().tap(2)
        forResult(adv, LockScreen::class.java) { it.type("0042"); it.findViewById<Button>(R.id.Button02).performClick() }
        // Change PIN replaced the PIN while the lock stayed on.
        assertEquals("0042", setting("PIN"))

        // the next start shows the lock screen: a wrong PIN keeps it, the right one opens
        var ls = lockScreen()
        ls.type("0043")
        assertFalse(ls.isFinishing)
        ls = lockScreen()
        ls.type("0042")
        assertTrue(ls.isFinishing)

        // forgot PIN: a wrong sync password says so and keeps the lock, the right one turns it off
        var fp = forgot(lockScreen(), "secrets")
        assertEquals("Wrong password. The PIN lock stays on.", fp.text(R.id.textView2))
        assertEquals("1", setting("lock"))
        fp = forgot(lockScreen(), "secret")
        // The right password turns the lock off and clears the PIN to 0, in the database and in
        // memory, then opens the main screen.
        assertEquals("0|0", setting("lock || '|' || PIN"))
        assertEquals(0 to 0, PeltaVikActivity.settings.lock to PeltaVikActivity.settings.pIN)
        assertEquals(PeltaVikActivity::class.java.name, shadowOf(fp).nextStartedActivity.component!!.className)
    }

    @Test
    fun badgeExportAndSwitches() {
        ann()
        // noon gives milliseconds, since SimpleDateFormat below formats it as a date, so addWeight
        // takes seconds.
        addWeight("ann", 88.0, noon(20) / 1000, "week 3")
        addWeight("ann", 86.4, noon(2) / 1000, "party")
        val a = launch()
        val adv = advanced(a)
        val nm = shadowOf(a.getSystemService(NotificationManager::class.java))
        // the weight badge: the current weight, the kilos lost, off
        adv.choose(4, 3)
        assertEquals("3", setting("badge"))
        // 86 is the 86.4 entry as a whole number.
        assertEquals(86, nm.getNotification(1).number)
        adv.choose(4, 2)
        // With choice 2, the 3.6 kilos between the start weight 90.0 and 86.4 show as 4.
        assertEquals(4, nm.getNotification(1).number)
        adv.choose(4, 0)
        assertNull(nm.getNotification(1))

        // export: an e-mail with the profile's history, through the chooser
        adv.list().tap(5)
        // The export goes through a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT.
        val chooser = shadowOf(adv).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_CHOOSER to Intent.ACTION_SEND, chooser.action to send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT)!!.startsWith("Weight history of Ann from [peltavik.bustan.net v.6.1.01 DB1]"))
        val day = SimpleDateFormat("MMM d, yyyy", Locale.getDefault())
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.startsWith("Start weight: 90.0; Start date: ${day.format(noon(40))};\nTarget weight: 80.0;"))
        // Each entry is weight; date and time; note, ending in a newline.
        assertTrue(text, text.contains("88.0; ${day.format(noon(20))} 12:00 PM; week 3\n86.4; ${day.format(noon(2))} 12:00 PM; party\n"))

        // indicator bars, trend line and lowest weight off, kept in the database
        for (position in listOf(7, 10, 11)) adv.choose(position, 0)
        // Positions 7, 10 and 11, each set to choice 0, store 0 in indicators, trend and low.
        assertEquals("0|0|0", setting("indicators || '|' || trend || '|' || low"))
        assertEquals(listOf("Indicator bars|Off", "Trend line|Off", "Lowest weight|Off"), listOf(7, 10, 11).map { texts(adv.list().row(it)) })
    }

    @Test
    fun pinRules() {
        ann()
        val adv = advanced(launch())
        adv.list().tap(2)
        // Change PIN is refused while the lock is off.
        assertEquals("Turn the PIN lock on first.", ShadowToast.getTextOfLatestToast())
        // a new PIN: Save shows at four digits only, a fifth starts over; cancelled, the lock goes off again
        adv.choose(1, 1)
        forResult(adv, LockScreen::class.java) { ls ->
            val save = ls.findViewById<Button>(R.id.Button02)
            // 004 is three digits, so Save is hidden; 2 makes four, so it shows; 1 is a fifth
            // digit and starts over, so it hides again.
            assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), listOf("004", "2", "1").map { ls.type(it); save.visibility })
            ls.type("0042") // a digit taken back hides Save again
            ls.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
            assertEquals(View.GONE, save.visibility)
            ls.findViewById<Button>(R.id.Button01).performClick()
        }
        // Both the database and PeltaVikActivity.settings hold the lock off with no PIN.
        assertEquals("0|0", setting("lock || '|' || PIN"))
        assertEquals(0, PeltaVikActivity.settings.lock)

        // unlocking PIN 0042: back does nothing; "42" is the number but not four digits
        settings("lock" to 1, "PIN" to "0042")
        val ls = lockScreen()
        ls.onBackPressed()
        ls.type("42")
        assertFalse(ls.isFinishing)
        repeat(2) { ls.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)) } // delete takes digits back
        ls.type("0043")
        assertFalse(ls.isFinishing)
        ls.type("0") // a fifth digit starts over
        ls.type("0042")
        assertTrue(ls.isFinishing)
        // without a sync account forgot PIN cannot help
        assertTrue(forgot(ls, "").text(R.id.textView2).startsWith("No synchronization account"))
        // Forgot PIN without an account leaves the lock on.
        assertEquals("1", setting("lock"))
    }

    @Test
    fun settingsWritesBesideClose() {
        val db = appDb()
        // a write leaves no closed handle behind for the next query or transaction
        db.updateSettings("lock", "0")
        // Opening a transaction right after a write checks that the handle is still usable.
        db.beginTransaction()
        db.endTransaction()
        assertEquals(0, db.checkDatabaseVersion())
        // writes on one thread and close() on another both finish
        val done = CountDownLatch(2)
        for (step in listOf({ db.updateSettings("lock", "1") }, { db.close() }))
            // Daemon threads, so a deadlock cannot keep the test JVM alive after the timeout.
            Thread { repeat(100) { step() }; done.countDown() }.apply { isDaemon = true }.start()
        assertTrue("a settings write and close() wait on each other", done.await(20, TimeUnit.SECONDS))
        // 1 is the only value the writing thread stores, so the last write survived the closes.
        assertEquals("1", setting("lock"))
    }
}
