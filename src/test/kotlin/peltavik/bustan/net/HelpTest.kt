/*
 * Walks the Help tab: its list of headers and topics, the version line, and the detail page a
 * topic opens. It also checks the web pages the FAQ row and the button open, and the rate dialog
 * with and without an app store. Activities the tab starts are taken from the shadow activity and
 * built by hand, so their content can be read.
 */
package peltavik.bustan.net

import android.content.Intent
import android.webkit.WebView
import android.widget.Button
import android.widget.ListView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HelpTest : AppTest() {
    @Test
    fun helpTopicsPagesRateAndVersion() {
        val a = launch()
        tab(a, 4)
        val list = a.findViewById<ListView>(R.id.listView1)
        assertEquals(listOf("ABOUT", "Feedback", "Purpose", "Features", "Disclaimer", "FAQ", "Rate", "HELP TOPICS",
            "Create a profile", "Enter a weight", "Graph", "Select a profile", "Change a profile", "Change an entry",
            "Advanced Settings", "Synchronization"), (0 until list.count).map { texts(list.row(it)) })
        assertEquals("Version ${BuildConfig.VERSION_NAME}", a.text(R.id.checkedTextView1))

        // a topic opens HelpDetail with its text; a header opens nothing
        for ((position, body) in listOf(2 to R.string.purpose_message, 8 to R.string.create_message)) {
            list.tap(position)
            val detail = Robolectric.buildActivity(HelpDetail::class.java, shadowOf(a).nextStartedActivity).setup().get()
            // The detail's last text is cut off after the final separator, so only the title and
            // body are compared.
            assertEquals(texts(list.row(position)) + "|" + a.getString(body), texts(detail.window.decorView).substringBeforeLast("|"))
        }
        list.tap(7)
        // Rows 0 and 7 are section headers, so tapping one starts no activity.
        assertNull(shadowOf(a).nextStartedActivity)

        // the FAQ and the web page button open WebViewer on their pages
        fun page(): String? = Robolectric.buildActivity(WebViewer::class.java, shadowOf(a).nextStartedActivityForResult.intent).setup()
            .get().findViewById<WebView>(R.id.webview).let { shadowOf(it).lastLoadedUrl }
        list.tap(5)
        assertEquals("https://app-site.example/faq", page())
        a.findViewById<Button>(R.id.button1).performClick()
        assertEquals("https://app-site.example/", page())

        // rate: the AppRater dialog, whose rate button opens the store's page
        list.tap(6)
        assertEquals("If you enjoy using Weight Tracker, please take a moment to rate it. Thank you!",
            ShadowDialog.getLatestDialog().window!!.decorView.text(android.R.id.message))
        press()
        val store = shadowOf(a).nextStartedActivity
        // The rate button asks for the package's store page through a market: URI.
        assertEquals(Intent.ACTION_VIEW to "market://details?id=peltavik.bustan.net", store.action to store.dataString)
        // With checkActivities on, starting an activity that nothing resolves throws
        // ActivityNotFoundException, as on a device without a store app.
        shadowOf(app).checkActivities(true) // a device without an app-store app: rate only closes the dialog
        list.tap(6)
        press()
        // The dialog closes even though the store page could not open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
