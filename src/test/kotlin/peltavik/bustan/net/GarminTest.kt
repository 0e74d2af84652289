/*
 * Maps a profile to a second weight service through the browser sign-in and checks that the
 * mapping imports a weight logged on StandInServer. It then unmaps the profile and checks that a
 * sign-in which loses the network leaves the profile unmapped.
 */
package peltavik.bustan.net

import android.content.DialogInterface
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class GarminTest : Integrations() {
    @Test
    fun mapImportUnmap() {
        launchWithProfile()
        val garmin = Robolectric.buildActivity(GarminView::class.java).setup().get()
        click(garmin, R.id.button_enabled)
        assertEquals("1", setting("garminEnabled"))
        pickRow(garmin, 1, DialogInterface.BUTTON_POSITIVE)
        var token = ""
        signIn(garmin) {
            // The token is read from the redirect before the result reaches the activity, and the
            // weight is logged then, so the import that the mapping starts finds it.
            token = Uri.parse(it).getQueryParameter("token")!!
            StandInServer.logGarminWeight(token, 77.4, nowSec() - 3600)
        }
        waitFor("import") { weights("Garmin entry").isNotEmpty() }
        assertEquals(listOf(77.4), weights("Garmin entry"))
        assertEquals(listOf("Garmin", token), listOf(profile("garminName"), profile("garminKey")))

        pickRow(garmin, 1, DialogInterface.BUTTON_NEUTRAL)
        assertEquals(listOf("", ""), listOf(profile("garminName"), profile("garminKey")))

        // the link's registration fails (no network): the profile stays unmapped
        signInWithoutNetwork(garmin)
        assertEquals("", profile("garminName"))
    }
}
