/*
 * Drives the screen that links a profile to a weight service, end to end against StandInServer. It
 * enables the link, maps a profile through the browser sign-in, imports a weight, unmaps, runs a
 * sign-in that fails for lack of network, then maps a second profile. Row 0 of the list is its
 * header, so profiles start at row 1; profile() and weights() read the row with GUID guid-ann.
 */
package peltavik.bustan.net

import android.content.DialogInterface
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.StandInServer
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class AriaTest : Integrations() {
    @Test
    fun mapImportUnmap() {
        launchWithProfile("Bea")
        val aria = Robolectric.buildActivity(AriaView::class.java).setup().get()
        click(aria, R.id.button_enabled)
        assertEquals("1", setting("ariaEnabled"))
        pickRow(aria, 1, DialogInterface.BUTTON_POSITIVE)
        signIn(aria)
        // the mapping's own import (all weights) ends by stamping lastAriaUpdate
        waitFor("mapping") { profile("ariaKey").isNotEmpty() && profile("lastAriaUpdate") != "0" }
        // single() also checks that exactly one token was issued, so the mapping and the import
        // used the same sign-in.
        val token = StandInServer.fitbitTokens().single()
        assertEquals(token, profile("ariaKey"))
        // The stored name carries a trailing word after the user name, so only the part before the
        // last space is compared.
        assertEquals("Fitbit User", profile("ariaName").substringBeforeLast(' '))

        StandInServer.logFitbitWeight(token, 74.6, System.currentTimeMillis() - 60000)
        click(aria, R.id.button_disabled)
        click(aria, R.id.button_enabled)  // turning it on fetches the new weights
        waitFor("import") { weights("Aria entry").isNotEmpty() }
        assertEquals(listOf(74.6), weights("Aria entry"))
        assertEquals(74.6, PeltaVikActivity.g!!.history!!.single { it.comment == "Aria entry" }.currentWeight, 0.0)

        pickRow(aria, 1, DialogInterface.BUTTON_NEUTRAL)
        assertEquals(listOf("", ""), listOf(profile("ariaName"), profile("ariaKey")))

        // the token exchange fails (no network): the sign-in ends without a crash, Ann unmapped
        signInWithoutNetwork(aria)
        assertEquals("", profile("ariaKey"))
        // The server was stopped during the failed sign-in, so it is started again before the next
        // mapping needs it.
        StandInServer.start()

        // a second mapping in the same run, after a garbage collection, maps Bea
        val sentinel = WeakReference(Any())
        // The WeakReference to a fresh object clears once a collection has run, so this asks for
        // up to 20 collections until one has.
        repeat(20) { if (sentinel.get() != null) System.gc() }
        // Row 2 is the second profile, so this maps guid-bea rather than the row that was just
        // unmapped.
        pickRow(aria, 2, DialogInterface.BUTTON_POSITIVE)
        signIn(aria)
        waitFor("second mapping") { query("SELECT ariaKey FROM profiles WHERE GUID=?", "guid-bea") { it.getString(0) }.single().isNotEmpty() }
    }
}
