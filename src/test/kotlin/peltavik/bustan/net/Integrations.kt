package peltavik.bustan.net

import android.app.Activity
import android.content.ContentValues
import android.webkit.WebView
import android.widget.ListView
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL

/** Helpers of the integration tests: a database with one profile, the sign-in page, list dialogs. */
abstract class Integrations : AppTest() {
    val app get() = RuntimeEnvironment.getApplication()

    /** Puts profile "Ann" ([GUID]) and [others] ("guid-" + lower-case name), all started 30 days ago, into a fresh database; launches. */
    fun launchWithProfile(vararg others: String): PeltaVikActivity {
        DataBaseHelper.getInstance(app)!!.createDataBase()
        val now = System.currentTimeMillis() / 1000
        db().use { d ->
            for (name in listOf("Ann") + others) d.insert("profiles", null, ContentValues().apply {
                put("name", name); put("GUID", "guid-" + name.lowercase()); put("start_weight", 80.0)
                put("target_weight", 70.0); put("height", 1.7); put("birthdate", now - 30 * 365 * DAY)
                put("startdate", now - 30 * DAY); put("targetdate", now + 90 * DAY)
            })
        }
        return launch()
    }

    fun check(a: Activity, id: Int) {
        a.findViewById<RadioButton>(id).performClick()
        idle()
    }

    /** Clicks the list row at [position] (the header is row 0) and [button] of the dialog it opens. */
    fun pickRow(a: Activity, position: Int, button: Int) {
        a.findViewById<ListView>(R.id.listView1).performItemClick(null, position, position.toLong())
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        idle()
    }

    /**
     * Plays the browser for the WebViewer [from] started: fetches its sign-in page, shows the redirect
     * to [seen], hands it to WebViewer's client as the page would, and returns the result to [from].
     */
    fun signIn(from: Activity, seen: (String) -> Unit = {}) {
        var started: ShadowActivity.IntentForResult? = null
        waitFor("WebViewer") { shadowOf(from).nextStartedActivityForResult?.also { started = it } != null }
        val intent = started!!.intent
        val viewer = Robolectric.buildActivity(WebViewer::class.java, intent).setup().get()
        val location = location(intent.getStringExtra("url")!!)
        seen(location)
        val web = viewer.findViewById<WebView>(R.id.webview)
        shadowOf(web).webViewClient.shouldInterceptRequest(web, location)
        assertTrue(viewer.isFinishing)
        shadowOf(from).receiveResult(intent, shadowOf(viewer).resultCode, shadowOf(viewer).resultIntent)
        idle()
    }

    /** The redirect (Location) a sign-in page answers with. */
    fun location(url: String): String = (URL(url).openConnection() as HttpURLConnection).run {
        instanceFollowRedirects = false
        getHeaderField("Location").also { disconnect() }
    }

    fun profile(column: String): String = query("SELECT $column FROM profiles WHERE GUID=?", GUID) { it.getString(0) }[0]

    fun weights(comment: String): List<Double> =
        query("SELECT weight FROM history WHERE comment=? AND profileGUID=? ORDER BY _id", comment, GUID) { it.getDouble(0) }

    companion object {
        const val GUID = "guid-ann"
        const val DAY = 86400L
    }
}
