/*
 * Checks the figures the current-profile page derives from a profile and its weights, and the
 * summary it sends to a bonded watch. Profile Max gives the worked numbers: 6 kg lost of 20 is
 * 30.0 %, and 30 of 90 planned days is 33.3 %. 6 kg over 30 days is 0.20 kg a day and 1.40 a week.
 * At 1.80 m, 94 / 3.24 = 29.0 BMI, 100 kg gives 30.9 and 80 kg gives 24.7.
 */
package peltavik.bustan.net

import android.widget.ProgressBar
import com.huawei.wearengine.HiWear
import com.huawei.wearengine.p2p.P2pClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CurrentPageTest : AppTest() {
    /** Max: 40 years, 1.80 m, 100 kg 30 days ago, 80 kg wanted in 60 days, 94 kg yesterday, moderate life, orange. */
    private fun max() = addProfile("Max", 100.0, 80.0, 1.8, lifeStyle = 2, theme = 3).also { addWeight(it, 94.0, nowSec() - DAY) }

    @Test
    fun figuresOfKnownProfile() {
        max()
        val page = currentPage(launch())
        // The view ids are read in this order so each text lines up with its expected value in the
        // list below.
        val shown = listOf(R.id.textView1, R.id.CheckedTextView10, R.id.CheckedTextView04, R.id.CheckedTextView07,
            R.id.CheckedTextView12, R.id.CheckedTextView19, R.id.CheckedTextView14, R.id.CheckedTextView21,
            R.id.CheckedTextView02, R.id.CheckedTextView06, R.id.CheckedTextView09, R.id.CheckedTextView17,
            R.id.CheckedTextView18, R.id.CheckedTextView13, R.id.CheckedTextView20).map { page.text(it) }
        assertEquals(listOf("Max", "94.0 kg", "100.0 kg", "80.0 kg", "You lost\n6.0 kg", "Remaining\n14.0 kg",
            "Daily loss\n0.20 kg", "Weekly loss\n1.40 kg", "BMI: 29.0\u00a0\u00a0\u00a0\u00a0Overweight", "BMI: 30.9",
            "BMI: 24.7", "30.0%", "33.3%", "Diet\n1271 cal", "Body fat\n27.8 %"), shown)
        // Progress bars hold whole numbers, so 30.0 % shows as 30 and 33.3 % as 33.
        assertEquals(listOf(30, 30, 33), listOf(R.id.progressBar, R.id.progressBar2, R.id.progressBar1)
            .map { page.findViewById<ProgressBar>(it).progress })
        assertEquals(R.drawable.level4, page.image(R.id.imageView1))
        assertEquals(R.drawable.bkg3, page.image(R.id.image_view))
    }

    @Test
    fun ratesOnTheStartDay() {
        // The profile started a minute ago and 1 kg has gone; the page counts that part day as
        // one, giving 1.00 kg a day and seven times that a week.
        addWeight(addProfile("Max", 100.0, 80.0, 1.8, start = nowSec() - 60), 99.0, nowSec())
        val page = currentPage(launch())
        assertEquals(listOf("Daily loss\n1.00 kg", "Weekly loss\n7.00 kg"),
            listOf(R.id.CheckedTextView14, R.id.CheckedTextView21).map { page.text(it) })
    }

    @Test
    fun bondedWatchGetsTheSummary() {
        max()
        val watch = HiWear.bondForTest("Band")
        launch()
        // Only the last message sent is checked: the one launch sends for the current profile.
        val (device, message) = P2pClient.sentForTest.last()
        assertEquals(watch, device)
        // The payload is JSON text whose "data" object holds labels and values. Numbers keep their
        // types, so 94.0 and 29.0 stay doubles while the percentages are strings.
        val d = JSONObject(String(message.data)).getJSONObject("data")
        assertEquals(mapOf("currentWeightLabel" to "kg", "currentWeight" to 94.0, "Progress" to "Progress",
            "progressValue" to "30.0%", "Time" to "Time", "timeValue" to "33.3%", "BMI" to "BMI", "bmiValue" to 29.0,
            "YouLost" to "You lost", "youLostValue" to "6.0 kg", "Diet" to "Diet", "dietValue" to "1271 cal",
            "isOverweight" to "Overweight", "buttonWeight" to "Enter Weight"),
            d.keys().asSequence().associateWith { d.get(it) })
    }
}
