/*
 * Screen that links each profile to a Withings account and imports its weights. Tapping a profile
 * row records profileId and offers sign-in or unlinking. signIn builds the OAuth service and opens
 * WebViewer, and onActivityResult hands the redirect to WithingActivity.LoginTask, which calls
 * receivedCode. UpdateVerifier then trades the code for a token, stores it with updateProfile and
 * runs importWeights. The companion fields carry state between these steps and across instances,
 * so a row must be tapped and signIn run before a code arrives. Switching the option on imports
 * weights for every profile that is already linked.
 */
package peltavik.bustan.net

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.SimpleAdapter

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.math.BigDecimal
import java.net.HttpURLConnection
import java.net.URL
import java.util.HashMap
import java.util.LinkedList
import java.util.Locale

import org.json.JSONObject
import org.scribe.builder.ServiceBuilder
import org.scribe.model.Verifier
import org.scribe.oauth.OAuthService

class WithingView : Activity(), RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Published so other code can reach the live screen; onDestroy clears it only while it
        // still points here.
        instance = this
        setContentView(R.layout.withing_view)
        findViewById<Button>(R.id.button1).setOnClickListener(this)
        val segmentText = findViewById<SegmentedRadioGroup>(R.id.segment_text1)
        val lv = findViewById<ListView>(R.id.listView1)
        val withingEnabled = PeltaVikActivity.settings.withingEnabled
        // Other stored values leave nothing checked and leave the list as the layout sets it.
        if (withingEnabled == 0) {
            segmentText.check(R.id.button_disabled)
            lv.visibility = View.GONE
        } else if (withingEnabled == 1) {
            segmentText.check(R.id.button_enabled)
            lv.visibility = View.VISIBLE
        }
        // Attached after the initial check, so showing the saved state neither writes settings nor
        // starts an import.
        segmentText.setOnCheckedChangeListener(this)

        // Rows follow g.profiles, so a row's position less the header is its profile index.
        val rows = LinkedList<Map<String, *>>()
        for (p in (application as Globals).profiles!!) rows.add(createItem(p.name, p.withingName))
        // The adapter reads this same list, so when updateProfile replaces an element, that row
        // changes once notifyDataSetChanged runs.
        profile = rows
        adapter = SeparatedListAdapter(this)
        adapter!!.addSection(getString(R.string.map_profile).uppercase(Locale.getDefault()),
            SimpleAdapter(this, rows, R.layout.list_complex, arrayOf(ITEM_TITLE, ITEM_CAPTION),
                intArrayOf(R.id.list_item_title, R.id.list_complex_caption)))
        lv.adapter = adapter
        // Position 0 is the section header, which is disabled, so position 1 maps to profile 0.
        lv.setOnItemClickListener { _, _, position, _ ->
            profileId = position - 1
            MaterialAlertDialogBuilder(this, R.style.MyAlertDialogStyle)
                .setTitle(R.string.map_profile)
                .setMessage(R.string.map_profile_withing_message)
                .setPositiveButton(R.string.yes) { _, _ -> signIn() }
                .setNeutralButton(R.string.no_map) { _, _ ->
                    updateProfile(profileId, "", "", "", 0.0)
                    adapter!!.notifyDataSetChanged()
                }
                .setNegativeButton(R.string.cancel) { _, _ -> }
                .create().show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The identity check keeps a newer screen's instance when an older one is destroyed later.
        if (instance === this) instance = null
    }

    override fun onClick(v: View) {
        if (v.id == R.id.button1) finish()
    }

    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        val db = DataBaseHelper.getInstance(this)
        val lv = findViewById<ListView>(R.id.listView1)
        when (checkedId) {
            R.id.button_disabled -> {
                lv.visibility = View.GONE
                db!!.updateSettings("withingEnabled", "0")
                PeltaVikActivity.settings.withingEnabled = 0
            }
            R.id.button_enabled -> {
                lv.visibility = View.VISIBLE
                db!!.updateSettings("withingEnabled", "1")
                PeltaVikActivity.settings.withingEnabled = 1
                // Only profiles with a non-empty key are imported, and the filtered list is taken
                // before the thread starts.
                val mapped = (application as Globals).profiles!!.filter { !it.withingKey.isNullOrEmpty() }
                // importWeights does blocking network work, so it runs off the main thread.
                Thread { mapped.forEach { importWeights(it) } }.start()
            }
        }
    }

    /** Opens the Withings sign-in page; its redirect comes back through onActivityResult. */
    private fun signIn() {
        // Stored in the companion because UpdateVerifier later uses the same service to exchange
        // the code.
        service = ServiceBuilder().provider(WithingApi2::class.java).apiKey("YOUR_WITHINGS_CLIENT_ID")
            .apiSecret("YOUR_WITHINGS_CLIENT_SECRET").callback(CALLBACK_URL).scope("user.metrics").build()
        val bundle = Bundle()
        // Building the URL issues the state WithingActivity.LoginTask checks.
        bundle.putString("url", service!!.getAuthorizationUrl(null))
        // This is the same CALLBACK_URL the service was built with, so the redirect and what
        // WebViewer receives agree.
        bundle.putString("injection", CALLBACK_URL)
        startActivityForResult(Intent(this, WebViewer::class.java).putExtras(bundle), 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        val result = intent?.extras?.getString("result")
        // Request code 1 is the one signIn used; a cancelled or empty result does nothing.
        if (requestCode == 1 && resultCode == RESULT_OK && result != null) {
            WithingActivity.LoginTask(this).execute(result)
        }
    }

    /** Called by WithingActivity.LoginTask once the returned state has matched. */
    fun receivedCode(code: String, state: String) {
        // The state is not used here. profileId is read at this point, so it is the row tapped
        // last.
        UpdateVerifier(code, profileId).execute()
    }

    private inner class UpdateVerifier(private val code: String, private val pId: Int) :
        AsyncTask<Void, Void, Void>() {
        override fun doInBackground(vararg arg0: Void): Void? {
            try {
                val token = service!!.getAccessToken(null, Verifier(code))
                // The token answer carries the Withings user id, as a number or a string.
                val userId = Regex("\"userid\"\\s*:\\s*\"?(\\d+)").find(token.rawResponse)!!.groupValues[1]
                // The new key is stored before importWeights reads it from the returned profile.
                importWeights(updateProfile(pId, "Withings $userId", token.token, token.secret,
                    userId.toDouble()))
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }

        override fun onPostExecute(result: Void?) {
            adapter!!.notifyDataSetChanged()
        }
    }

    /** Stores the mapping (empty values clear it) in the profile's row and in g.profiles. */
    private fun updateProfile(pId: Int, name: String, key: String, secret: String, userId: Double): Profiles {
        // pId must be a valid profile index; profileId's initial -1 would throw here.
        val p = (application as Globals).profiles!![pId]
        val db = DataBaseHelper.getInstance(this)!!
        // A string literal is interned, so every synchronized block on "lockdb" anywhere in the
        // app shares this lock.
        synchronized("lockdb") {
            db.openDataBase()
            val values = ContentValues()
            values.put("withingName", name)
            values.put("withingKey", key)
            values.put("withingSecret", secret)
            values.put("withingProfile", userId)
            db.myDataBase!!.update("profiles", values, "GUID=?", arrayOf(p.GUID))
            db.close()
        }
        p.withingName = name
        p.withingKey = key
        p.withingSecret = secret
        p.withingProfile = userId
        // Keeps the row at pId showing the new name, or None when it was cleared.
        profile!![pId] = createItem(p.name, name)
        return p
    }

    /** Saves the weights Withings holds for the profile, skipping dates the profile already has. */
    private fun importWeights(p: Profiles) {
        try {
            val conn = URL("https://wbsapi.withings.net/measure").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Authorization", "Bearer " + p.withingKey)
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            conn.outputStream.use { it.write("action=getmeas&meastype=1&category=1".toByteArray()) }
            val answer = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            // A non-zero status ends the import without saving anything.
            if (answer.getInt("status") != 0) return
            val held = HashSet<Double>()
            (application as Globals).history?.toList()?.forEach {
                // held starts with the dates this profile already has in history.
                if (it.profileGUID == p.GUID) held.add(it.currentDate)
            }
            val groups = answer.getJSONObject("body").getJSONArray("measuregrps")
            for (i in 0 until groups.length()) {
                val group = groups.getJSONObject(i)
                // Seconds become milliseconds as a Double, e.g. 1000 gives 1000000.0, the form
                // held compares.
                val date = group.getLong("date") * 1000.0
                val measures = group.getJSONArray("measures")
                for (j in 0 until measures.length()) {
                    val m = measures.getJSONObject(j)
                    // held.add is false for a known date, so at most one type 1 measure is saved
                    // per timestamp, even across groups.
                    if (m.getInt("type") != 1 || !held.add(date)) continue
                    // kg = value * 10^unit, e.g. 72500 and -3 give 72.5.
                    val kg = BigDecimal.valueOf(m.getLong("value")).scaleByPowerOfTen(m.getInt("unit")).toDouble()
                    PeltaVikActivity.saveWeight(kg, date, "Withings entry", null, 1, p.GUID, 1, 0)
                }
            }
        } catch (e: Exception) {
            // Any network or JSON failure stops the loop; weights saved before it stay.
            e.printStackTrace()
        }
    }

    companion object {
        private const val CALLBACK_URL = "peltavik://withings"
        const val ITEM_TITLE = "title"
        const val ITEM_CAPTION = "caption"
        var instance: WithingView? = null
        var adapter: SeparatedListAdapter? = null
        var profile: MutableList<Map<String, *>>? = null
        /**
         * -1 until a row is tapped; receivedCode reads it later.
         */
        var profileId = -1
        private var service: OAuthService? = null

        /** An empty or missing Withings name is shown as "None". */
        fun createItem(title: String?, caption: String?): Map<String, *> {
            val item: MutableMap<String, String?> = HashMap()
            item[ITEM_TITLE] = title
            item[ITEM_CAPTION] = if (caption.isNullOrEmpty()) "None" else caption
            return item
        }
    }
}
