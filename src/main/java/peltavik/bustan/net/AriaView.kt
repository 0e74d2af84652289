/*
 * Lets the user turn weight syncing on or off and link each app profile to a Fitbit account over
 * OAuth. Tapping a profile row opens a dialog. Choosing yes opens the sign-in page in WebViewer,
 * and onActivityResult passes the returned code to AriaActivity.LoginTask. receivedCode then runs
 * UpdateVerifier in the background. That task trades the code for a token, reads the display name
 * and subscribes to body updates. updateProfile writes the result to the database, to Globals and
 * to the shared list, and the static adapter then redraws the list.
 */
package peltavik.bustan.net

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.SimpleAdapter
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.LinkedList
import java.util.Locale

import org.json.JSONObject
import org.scribe.builder.ServiceBuilder
import org.scribe.model.OAuthRequest
import org.scribe.model.Token
import org.scribe.model.Verb
import org.scribe.model.Verifier

class AriaView : Activity(), RadioGroup.OnCheckedChangeListener,
    View.OnClickListener {
    /**
     * The enable/disable switch. onCreate sets its initial state from settings.ariaEnabled.
     */
    var segmentText: SegmentedRadioGroup? = null

    /**
     * Runs the network calls off the main thread. Control returns to the main thread in
     * onPostExecute to redraw the list.
     */
    private class UpdateVerifier(private val verify: String?) : AsyncTask<Void?, Void?, Void?>() {
        override fun doInBackground(vararg arg: Void?): Void? {
            // Wraps the code from the sign-in redirect. A null code still reaches getAccessToken,
            // and its exception is caught below.
            val verifier = Verifier(this.verify)
            try {
                // The token is stored in the companion. updateProfile reads it from there, so it
                // must be set before the updateProfile call below.
                accessToken = PeltaVikActivity.ariaService!!.getAccessToken(null, verifier)
                val request = OAuthRequest(
                    Verb.GET,
                    "https://api.fitbit.com/1/user/-/profile.json"
                )
                // The request gets an OAuth signature and also an explicit Bearer header carrying
                // the same token.
                PeltaVikActivity.ariaService!!.signRequest(accessToken, request)
                request.addHeader(
                    "Authorization",
                    "Bearer " + accessToken?.token
                )
                val response = request.send()
                val mJsonResponse = JSONObject(response.body)
                val userJSON = mJsonResponse.getJSONObject("user")
                val uname = userJSON.getString("displayName")
                // Maps the tapped profile (profileId) to this display name. Any userID other than
                // -1 makes updateProfile store the token's key and secret.
                updateProfile(uname, 11)

                // Subscribe to body updates, using the device token as subscription id when present
                val token : String = PeltaVikActivity.token
                // With an empty device token the id segment is "0", so the path ends in
                // apiSubscriptions/0.json. Otherwise the token itself is the id.
                val url = ("https://api.fitbit.com/1/user/-/body/apiSubscriptions/" +
                        (if (token.isEmpty())
                            "0"
                        else
                            token) +
                        ".json")
                val postSub =
                    OAuthRequest(Verb.POST, url)
                postSub.addHeader("X-Fitbit-Subscriber-Id", "android")
                postSub.addHeader(
                    "Authorization",
                    "Bearer " + accessToken?.token
                )
                PeltaVikActivity.ariaService!!.signRequest(accessToken, postSub)
                val response2 = postSub.send()
                val mSubResponse =
                    JSONObject(response2.body)
                // Weights are fetched only when the reply echoes the subscriber id sent in the
                // header. A reply without subscriberId throws JSONException, which the catch below
                // swallows.
                if (mSubResponse.getString("subscriberId") == "android") {
                    PeltaVikActivity.getAriaWeights(true)
                }
            } catch (ignore: Exception) {
                // a refused code or a network failure (OAuth and IO exceptions) leaves the profile unmapped
                ignore.printStackTrace()
            }
            return null
        }

        override fun onPostExecute(result: Void?) {
            // Runs on the main thread even when the background work failed, so the list always
            // redraws with whatever updateProfile managed to change.
            adapter!!.notifyDataSetChanged()
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both weak references let the static code reach this activity without keeping it alive.
        // updateProfile needs context for the database helper.
        context = WeakReference(this)
        mInstance = WeakReference(this)
        val g : Globals? = PeltaVikActivity.g
        setContentView(R.layout.aria_view)
        val settings =
            PeltaVikActivity.settings
        label = findViewById<View>(R.id.textView2) as TextView
        val saveButton = findViewById<View>(R.id.button1) as Button
        saveButton.setOnClickListener(this)
        segmentText = findViewById<View>(R.id.segment_text1) as SegmentedRadioGroup
        val lv = findViewById<View>(R.id.listView1) as ListView
        // If ariaEnabled is null, neither branch runs: no button is checked and the list keeps the
        // visibility set in the layout.
        if (settings.ariaEnabled != null && settings.ariaEnabled == 0) {
            segmentText!!.check(R.id.button_disabled)
            lv.visibility = View.GONE
        } else if (settings.ariaEnabled != null && settings.ariaEnabled == 1) {
            segmentText!!.check(R.id.button_enabled)
            lv.visibility = View.VISIBLE
        }
        // The listener is attached after the initial check(). Restoring the saved state therefore
        // does not run onCheckedChanged, which would rewrite the setting and fetch weights.
        segmentText!!.setOnCheckedChangeListener(this)
        // Kept in the companion so that UpdateVerifier and the dialog buttons can call
        // notifyDataSetChanged.
        adapter = SeparatedListAdapter(this)
        val profiles = g?.profiles
        if (profiles != null) {
            // Rebuilt on each onCreate, in the order of g.profiles. updateProfile writes index pID
            // into both lists and relies on that order.
            profile = LinkedList()
            val profilesLength = profiles.size
            for (i in 0 until profilesLength) {
                val profile = profiles[i]
                var ariaName = "" + profile.ariaName
                // A profile with an empty ariaName shows the caption "None".
                if (ariaName == "") {
                    ariaName = "None"
                }
                if (profile != null) {
                    AriaView.profile!!.add(createItem(profile.name, ariaName))
                }
            }
            // SimpleAdapter reads from the same profile list, so later replacements made by
            // updateProfile show up after notifyDataSetChanged. Each row's title comes from the
            // profile name and its caption from the linked name.
            adapter!!.addSection(
                getString(R.string.map_profile).uppercase(Locale.getDefault()),
                SimpleAdapter(
                    this, profile, R.layout.list_complex,
                    arrayOf(
                        ITEM_TITLE,
                        ITEM_CAPTION
                    ),
                    intArrayOf(
                        R.id.list_item_title,
                        R.id.list_complex_caption
                    )
                )
            )

            lv.adapter = adapter
            lv.onItemClickListener = AdapterView.OnItemClickListener { _, _, selected, _ ->
                // The first row is the section header
                profileId = selected - 1

                val alert: AlertDialog.Builder =
                    MaterialAlertDialogBuilder(this@AriaView, R.style.MyAlertDialogStyle)
                val dialog: AlertDialog?
                alert.setTitle(R.string.map_profile)
                alert.setMessage(R.string.map_profile_aria_message)
                /* Positive Button */
                alert.setPositiveButton(R.string.yes) { _, _ ->
                    PeltaVikActivity.ariaService =
                        ServiceBuilder().provider(Fitbit2Api::class.java).apiKey("YOUR_FITBIT_CLIENT_ID")
                            .apiSecret("YOUR_FITBIT_CLIENT_SECRET")
                            .callback(CALLBACK_URL).scope("profile weight").build()
                    try {
                        val authorizationUrl = (if (PeltaVikActivity.ariaService == null) null else PeltaVikActivity.ariaService!!.getAuthorizationUrl(null))
                        if (authorizationUrl != null) {
                            val bundle = Bundle()
                            bundle.putString(
                                "url",
                                authorizationUrl
                            )
                            // WebViewer also gets the callback address under "injection", next to
                            // the page to load.
                            bundle.putString(
                                "injection",
                                CALLBACK_URL
                            )
                            val i =
                                Intent(this, WebViewer::class.java)
                            i.putExtras(bundle)
                            // Request code 1 is the only one onActivityResult acts on.
                            startActivityForResult(i, 1)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                /* Neutral Button */
                alert.setNeutralButton(R.string.no_map) { _, _ ->
                    updateProfile(
                        "",
                        -1
                    )
                    adapter!!.notifyDataSetChanged()
                }
                /* Negative Button */
                alert.setNegativeButton(R.string.cancel) { _, _ -> }
                dialog = alert.create()
                dialog!!.show()
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.button1 -> finish()
            else -> {
            }
        }
    }

    /**
     * Each choice both persists the flag through DataBaseHelper and updates the in-memory
     * settings, so the two stay in step.
     */
    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        val myDbHelper = DataBaseHelper.getInstance(this)
        val settings =
            PeltaVikActivity.settings
        val lv = findViewById<View>(R.id.listView1) as ListView
        when (checkedId) {
            R.id.button_disabled -> {
                lv.visibility = View.GONE
                myDbHelper!!.updateSettings("ariaEnabled", "0")
                settings.ariaEnabled = 0
            }
            R.id.button_enabled -> {
                lv.visibility = View.VISIBLE
                myDbHelper!!.updateSettings("ariaEnabled", "1")
                settings.ariaEnabled = 1
                // Only enabling triggers a weight fetch, with false. The subscription path in
                // UpdateVerifier passes true.
                PeltaVikActivity.getAriaWeights(false)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Ignores any result that is not a success or that has no "result" string.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                val extras = intent?.extras
                val result = extras?.getString("result")
                if (result != null) {
                    AriaActivity.LoginTask(this).execute(result)
                }
            }
        }
    }

    fun receivedCode(result: String?) {
        // Runs the token exchange on a background task, so the network calls stay off the main
        // thread.
        UpdateVerifier(result).execute()
    }

    companion object {
        private const val CALLBACK_URL = "peltavik://aria"
        var adapter: SeparatedListAdapter? = null
        /**
         * Index into g.profiles set by the last row tap. It stays -1 until a row is tapped.
         */
        var profileId : Int = -1
        var accessToken: Token? = null
        private var context: WeakReference<Context?>? = null
        const val ITEM_TITLE = "title"
        const val ITEM_CAPTION = "caption"
        var profile: MutableList<Map<String, *>>? = null
        var label: TextView? = null

        /* Static Instance */
        private var mInstance: WeakReference<AriaView?>? = null

        /* Get Static Instance */
        @Synchronized
        fun getInstance(): WeakReference<AriaView?>? {
            // The AriaView last created, which receives the sign-in's code
            return mInstance
        }

        fun createItem(title: String?, caption: String?): Map<String, *> {
            val item: MutableMap<String, String?> = HashMap()
            item[ITEM_TITLE] = title
            item[ITEM_CAPTION] = caption
            return item
        }

        /**
         * Requires a prior row tap, since it indexes both lists with profileId. When userID is not
         * -1 it also requires accessToken to be set. It does not redraw the list; callers call
         * notifyDataSetChanged afterwards.
         */
        fun updateProfile(name: String, userID: Long) {
            val pID: Int = profileId
            val key: String?
            val secret: String
            if (userID == -1L) {
                key = ""
                secret = ""
            } else {
                key = accessToken!!.token
                secret = accessToken!!.secret
            }
            val g : Globals? = PeltaVikActivity.g
            val profiles = g!!.profiles // brings back the profiles array
            val p = profiles!![pID]
            // Uses the activity saved in onCreate for the database helper, so the update depends
            // on that AriaView still existing.
            val currentActivity = context!!.get()
            val myDbHelper =
                if (currentActivity != null) DataBaseHelper.getInstance(
                    currentActivity
                ) else null
            // The database is opened, updated and closed under a lock on the "lockdb" string
            // literal. The row is matched by the profile's GUID.
            synchronized("lockdb") {
                myDbHelper!!.openDataBase()
                val values = ContentValues()
                values.put("ariaName", name)
                values.put("ariaKey", key)
                values.put("ariaSecret", secret)
                myDbHelper.myDataBase!!.update(
                    "profiles", values, "GUID=?",
                    arrayOf(p.GUID)
                )
                myDbHelper.close()
            }
            // Mirrors the stored row in the in-memory profile, so Globals agrees with the database
            // without a reload.
            p.ariaName = name
            p.ariaKey = key
            p.ariaSecret = secret
            profiles[pID] = p
            g.profiles = profiles
            var s_name = name
            if (name == "") {
                s_name = "None"
            }
            // Replaces the list item, which SimpleAdapter picks up on the next redraw. An empty
            // name shows as "None", as in onCreate.
            profile!![pID] = createItem(p.name, s_name) // update list of profiles
        }
    }
}
