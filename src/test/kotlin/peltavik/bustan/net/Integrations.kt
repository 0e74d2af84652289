/*
 * Base class for the tests that link a profile to an outside service. It fills the database with
 * profiles, plays the browser's part of the sign-in, and reads profile columns and imported
 * weights back by SQL. signIn waits for the started WebViewer and gets the sign-in page's redirect
 * over HTTP. It hands that URL to the viewer's WebViewClient and returns the viewer's result to
 * the calling activity, so the app's own result handling runs.
 */
package peltavik.bustan.net

import android.app.Activity
import android.content.DialogInterface
import android.database.DataSetObserver
import android.webkit.WebView
import android.widget.ListView
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import standin.StandInServer
import java.net.HttpURLConnection
import java.net.URL

/** Helpers of the integration tests: a database with one profile, the sign-in page, list dialogs. */
abstract class Integrations : AppTest() {
    /** Puts profile "Ann" ([GUID]) and [others] ("guid-" + lower-case name), all started 30 days ago, none current; launches. */
    fun launchWithProfile(vararg others: String): PeltaVikActivity {
        // Each profile gets the GUID "guid-" plus its lower-case name, so Ann matches GUID and the
        // others can be queried by name.
        for (name in listOf("Ann") + others) addProfile(name, 80.0, 70.0, 1.7, birth = nowSec() - 30 * 365 * DAY,
            target = nowSec() + 90 * DAY, current = false, guid = "guid-" + name.lowercase())
        return launch()
    }

    /** Clicks the list row at [position] (the header is row 0) and [button] of the dialog it opens. */
    fun pickRow(a: Activity, position: Int, button: Int) {
        a.findViewById<ListView>(R.id.listView1).tap(position)
        press(button)
    }

    /**
     * Plays the browser for the WebViewer [from] started: fetches its sign-in page, shows the redirect
     * to [seen], hands it to WebViewer's client as the page would, and returns the result to [from].
     */
    fun signIn(from: Activity, seen: (String) -> Unit = {}) {
        var started: ShadowActivity.IntentForResult? = null
        // The WebViewer may start later than the click, so this polls, and it keeps the intent
        // because nextStartedActivityForResult takes it off the queue.
        waitFor("WebViewer") { shadowOf(from).nextStartedActivityForResult?.also { started = it } != null }
        val intent = started!!.intent
        val viewer = Robolectric.buildActivity(WebViewer::class.java, intent).setup().get()
        val location = location(intent.getStringExtra("url")!!)
        seen(location)
        val web = viewer.findViewById<WebView>(R.id.webview)
        // Passing the redirect to shouldInterceptRequest is how the page's navigation reaches the
        // client, which must then finish the viewer.
        shadowOf(web).webViewClient.shouldInterceptRequest(web, location)
        assertTrue(viewer.isFinishing)
        // The viewer's result code and intent are delivered to the caller as onActivityResult
        // would get them.
        shadowOf(from).receiveResult(intent, shadowOf(viewer).resultCode, shadowOf(viewer).resultIntent)
        idle()
    }

    /** The redirect (Location) a sign-in page answers with. */
    fun location(url: String): String = (URL(url).openConnection() as HttpURLConnection).run {
        // Redirects are not followed, so the Location header of the first answer can be read.
        instanceFollowRedirects = false
        getHeaderField("Location").also { disconnect() }
    }

    /** Maps the first profile of [a] with the network gone after the sign-in page; waits until the sign-in's task tells the list. */
    fun signInWithoutNetwork(a: Activity) {
        pickRow(a, 1, DialogInterface.BUTTON_POSITIVE)
        var done = false
        // The observer is registered before the sign-in starts, so the list refresh at the end of
        // the failed task is not missed.
        a.findViewById<ListView>(R.id.listView1).adapter.registerDataSetObserver(object : DataSetObserver() {
            override fun onChanged() { done = true }
        })
        // Stopping the server only after the redirect has been read makes the later requests of
        // the sign-in fail.
        signIn(a) { StandInServer.stop() }
        waitFor("the failed sign-in's end") { done }
    }

    /**
     * The column name is put into the SQL text, so callers may also pass expressions; [0] fails if
     * the profile row is missing.
     */
    fun profile(column: String): String = query("SELECT $column FROM profiles WHERE GUID=?", GUID) { it.getString(0) }[0]

    fun weights(comment: String): List<Double> =
        query("SELECT weight FROM history WHERE comment=? AND profileGUID=? ORDER BY _id", comment, GUID) { it.getDouble(0) }

    companion object {
        const val GUID = "guid-ann"
    }
}
