/*
 * Exercises the Withings link through WithingView and WithingActivity. mapImportUnmap enables the
 * service and signs in from list row 1. It then waits for the imported weight, checks the
 * profile's Withings name and user id, and unlinks through the neutral button.
 * redirectStateIsChecked opens redirect links in WithingActivity directly and checks that only an
 * unaltered, unused state leads to a stored key.
 */
package peltavik.bustan.net

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class WithingsTest : Integrations() {
    @Test
    fun mapImportUnmap() {
        launchWithProfile()
        val view = Robolectric.buildActivity(WithingView::class.java).setup().get()
        click(view, R.id.button_enabled)
        assertEquals("1", setting("withingEnabled"))
        // The positive button on row 1 starts the sign-in; the neutral button on the same row
        // later removes the link.
        pickRow(view, 1, DialogInterface.BUTTON_POSITIVE)
        val day = nowSec() - DAY
        // The weight goes to the server's newest Withings user, whose id the profile must hold
        // afterwards, dated a day back.
        signIn(view) { StandInServer.recordWithingsWeight(StandInServer.withingsUsers().last(), 72.5, day) }
        waitFor("import") { weights("Withings entry").isNotEmpty() }
        assertEquals(listOf(72.5), weights("Withings entry"))
        val user = StandInServer.withingsUsers().last()
        assertEquals("Withings $user", profile("withingName"))
        assertEquals(user.toDouble(), profile("withingProfile").toDouble(), 0.0)

        pickRow(view, 1, DialogInterface.BUTTON_NEUTRAL)
        // Unlinking empties both the name and the stored key.
        assertEquals(listOf("", ""), listOf(profile("withingName"), profile("withingKey")))
    }

    /** The system opens peltavik://withings links in WithingActivity: only the state just issued passes, once. */
    @Test
    fun redirectStateIsChecked() {
        launchWithProfile()
        val view = Robolectric.buildActivity(WithingView::class.java).setup().get()
        pickRow(view, 1, DialogInterface.BUTTON_POSITIVE)
        val url = shadowOf(view).nextStartedActivityForResult.intent.getStringExtra("url")!!
        val redirect = location(url)
        val state = Uri.parse(redirect).getQueryParameter("state")!!
        fun open(link: String) {
            val a = Robolectric.buildActivity(WithingActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()
            waitFor("login task") { a.isFinishing }
            // tasks run in order: once this runs, a token exchange the link started has run too
            val done = CountDownLatch(1)
            AsyncTask.SERIAL_EXECUTOR.execute { done.countDown() }
            waitFor("exchange") { done.count == 0L }
            idle()
        }
        // Reversing the state string in the link must leave no key stored.
        open(redirect.replace(state, state.reversed()))
        assertEquals("", profile("withingKey"))
        open(redirect)
        assertTrue(profile("withingKey").isNotEmpty())
        // The key is emptied by hand so the next check cannot pass on the key saved just before.
        db().use { it.execSQL("UPDATE profiles SET withingKey=?", arrayOf("")) }
        // location(url) is called again for a fresh redirect that carries the same, now used,
        // state.
        open(location(url))  // a fresh code with the state already used
        assertEquals("", profile("withingKey"))
    }
}
