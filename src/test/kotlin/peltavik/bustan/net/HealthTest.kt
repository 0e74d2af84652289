/*
 * Checks the upload of a profile's weights to Google Fit: signing in, choosing which profile
 * syncs, then sending only the entries Fit does not already hold. fit() reads every weight data
 * point of the signed-in account back from the Fitness history client, so the assertions compare
 * against what was actually stored.
 */
package peltavik.bustan.net

import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.request.DataReadRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HealthTest : Integrations() {
    /** The weights Google Fit holds for the signed-in account, (time, kg) in time order. */
    private fun fit(): List<Pair<Long, Float>> = Fitness.getHistoryClient(app, PeltaVikActivity.gacct!!)
        .readData(DataReadRequest.Builder().setTimeRange(0, Long.MAX_VALUE, TimeUnit.MILLISECONDS).read(DataType.TYPE_WEIGHT).build())
        .result.dataSets.flatMap { it.dataPoints }
        .map { it.getStartTime(TimeUnit.MILLISECONDS) to it.getValue(Field.FIELD_WEIGHT).asFloat() }.sortedBy { it.first }

    @Test
    fun uploadsWhatFitLacks() {
        // gacct is static and survives between tests in the same process, so it is cleared to make
        // the sign-in here the one checked.
        PeltaVikActivity.gacct = null  // an earlier test's sign-in
        launchWithProfile("Bob")
        val now = System.currentTimeMillis().toDouble()
        PeltaVikActivity.saveWeight(79.0, now - 2 * DAY * 1000, null, null, 0, "guid-bob", 0, 0)
        PeltaVikActivity.saveWeight(78.2, now - DAY * 1000, null, null, 0, "guid-bob", 0, 0)
        // This entry belongs to the other profile, so it must not be uploaded.
        PeltaVikActivity.saveWeight(75.0, now - DAY * 1000, null, null, 0, GUID, 0, 0)

        val health = Robolectric.buildActivity(HealthView::class.java).setup().get()
        click(health, R.id.button_enabled)  // signs in to Google Fit
        assertNotNull(PeltaVikActivity.gacct)
        click(health, R.id.button2)
        // Item 1 of the profile chooser is the second profile, Bob.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals("Bob", health.text(R.id.textView3))
        click(health, R.id.button1)
        // The two settings columns are joined in SQL so that one query checks both.
        assertEquals("1|guid-bob", setting("healthEnabled || '|' || healthGUID"))

        val again = Robolectric.buildActivity(HealthView::class.java).setup().get()
        click(again, R.id.button3)
        waitFor("upload") { fit().size >= 3 }
        val start = PeltaVikActivity.g!!.profiles!!.single { it.GUID == "guid-bob" }.startDate.toLong()
        // The expected points are the profile's start date with its starting weight of 80, then
        // its two entries; the other profile's 75 kg is absent.
        assertEquals(listOf(start to 80f, (now - 2 * DAY * 1000).toLong() to 79f, (now - DAY * 1000).toLong() to 78.2f), fit())

        PeltaVikActivity.saveWeight(77.6, now, null, null, 0, "guid-bob", 0, 0)
        click(again, R.id.button3)
        waitFor("second upload") { fit().size >= 4 }  // the new entry is sent last
        assertEquals(now.toLong() to 77.6f, fit().single { it.first == now.toLong() })
        // Four points, not five, show that the second upload sent only the new entry and nothing
        // Fit already held.
        assertEquals(4, fit().size)
    }
}
