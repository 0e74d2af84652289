/*
 * Shows one screen where the user switches the Garmin link on or off and picks which stored
 * profile to connect. Tapping a profile offers to connect it, clear it, or cancel. Connecting
 * opens WebViewer on the Garmin page and waits for it to return a URL. UpdateVerifier then sends
 * that URL's token and secret to the register endpoint and, if that succeeds, saves them to the
 * profile. The tasks and the companion's updateProfile share state through static fields:
 * profileId is set by the tap and read later, and the profile list backs the adapter, so changing
 * it and calling notifyDataSetChanged redraws the row.
 */
package peltavik.bustan.net

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.SQLException
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.SimpleAdapter
import android.widget.TextView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.iid.FirebaseInstanceId
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.HashMap
import java.util.LinkedList
import java.util.Locale

class GarminView : Activity(), RadioGroup.OnCheckedChangeListener, View.OnClickListener {
    var segmentText: SegmentedRadioGroup? = null
    var email: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The weak reference and mInstance are set before anything else so that updateProfile,
        // which is static and runs later from a background task, can reach a Context for the
        // database helper.
        context = WeakReference(this)
        mInstance = this
        super.onCreate(savedInstanceState)

        val app = application as Globals
        setContentView(R.layout.garmin_view)
        val settings = PeltaVikActivity.settings

        label = findViewById(R.id.textView2)

        val b = findViewById<Button>(R.id.button1)
        b.setOnClickListener(this)
        segmentText = findViewById(R.id.segment_text1)

        val listView = findViewById<ListView>(R.id.listView1)
        val garminEnabled = settings.garminEnabled
        // Only the values 0 and 1 are handled; any other stored value leaves the toggle unchecked
        // and the list at its layout default.
        if (garminEnabled == 0) {
            segmentText!!.check(R.id.button_disabled)
            listView.visibility = View.GONE
        } else if (garminEnabled == 1) {
            segmentText!!.check(R.id.button_enabled)
            listView.visibility = View.VISIBLE
        }

        // The listener is attached after the initial check() calls, so restoring the saved state
        // does not write the setting back to the database or trigger a weight fetch.
        segmentText!!.setOnCheckedChangeListener(this)

        adapter = SeparatedListAdapter(this)
        val pList = app.profiles!!
        profile = LinkedList<Map<String, *>>()
        for (i in pList.indices) {
            val p = pList[i]
            var str = "" + p.garminName
            // A profile with no Garmin name is captioned "None", the same caption updateProfile
            // uses after a link is cleared.
            if (str == "") {
                str = "None"
            }
            profile!!.add(createItem(p.name, str))
        }
        // The SimpleAdapter keeps a reference to the companion's profile list, so later
        // profile.set calls followed by notifyDataSetChanged update the rows shown.
        adapter!!.addSection(getString(R.string.map_profile).toUpperCase(Locale.getDefault()),
                SimpleAdapter(this, profile, R.layout.list_complex,
                        arrayOf(ITEM_TITLE, ITEM_CAPTION),
                        intArrayOf(R.id.list_item_title, R.id.list_complex_caption)))

        listView.adapter = adapter
        listView.setOnItemClickListener { arg0, arg1, position, arg3 ->
            profileId = position - 1
            val builder = MaterialAlertDialogBuilder(this, R.style.MyAlertDialogStyle)
            builder.setTitle(R.string.map_profile)
            builder.setMessage(R.string.map_profile_message)
            builder.setPositiveButton(R.string.yes) { dialog, which ->
                try {
                    OAuthRequestTokenTask().execute()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            builder.setNeutralButton(R.string.no_map) { arg0, arg1 ->
                updateProfile("", (-1).toLong(), "")
                adapter!!.notifyDataSetChanged()
            }

            builder.setNegativeButton(R.string.cancel) { dialog, which -> }

            val dialog = builder.create()
            dialog.show()
        }
    }

    public override fun onClick(v: View) {
        when (v.id) {
            R.id.button1 -> finish()
        }
    }

    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        val db = DataBaseHelper.getInstance(this)
        val settings = PeltaVikActivity.settings
        val listView = findViewById<ListView>(R.id.listView1)
        when (checkedId) {
            // Each branch changes three things in step: the list visibility, the stored setting,
            // and the in-memory settings object, so the screen and later app starts agree.
            R.id.button_disabled -> {
                listView.visibility = View.GONE
                db!!.updateSettings("garminEnabled", "0")
                settings.garminEnabled = 0
            }
            R.id.button_enabled -> {
                listView.visibility = View.VISIBLE
                db!!.updateSettings("garminEnabled", "1")
                settings.garminEnabled = 1
                // Turning the link on also starts a fetch of Garmin weights straight away.
                PeltaVikActivity.getGarminWeights()
            }
            else -> {
            }
        }
    }

    private inner class OAuthRequestTokenTask : AsyncTask<Void, Void, Void>() {
        private var url: String? = null

        override fun doInBackground(vararg arg0: Void): Void? {
            try {
                url = "https://app.example/garmin"
                val bundle = Bundle()
                bundle.putString("url", url)
                bundle.putString("injection", "peltavik://garmin")
                val intent = Intent(this@GarminView, WebViewer::class.java)
                intent.putExtras(bundle)
                this@GarminView.startActivityForResult(intent, 1)
            } catch (e: Exception) {
                Log.e("OAuth", "Error during OAUth retrieve request token", e)
            }

            return null
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // When the request code is 1 and the result is RESULT_OK, the "result" string from
        // WebViewer is a URL whose token and secret query parameters UpdateVerifier reads. If the
        // user backs out or there is no result, nothing changes.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                val bundle = data?.extras
                val result = bundle?.getString("result")
                if (result != null) {
                    UpdateVerifier(result).execute()
                }
            }
        }
    }

    /**
     * Registers the selected profile with the server and saves the link only if the HTTP exchange
     * finishes without an IOException. It reads profileId, so it relies on the tap that opened the
     * dialog having set it.
     */
    private inner class UpdateVerifier(private val url: String) : AsyncTask<Void, Void, Void>() {

        override fun doInBackground(vararg arg0: Void): Void? {
            val data: String

            val requestURL = String.format("https://app.example/garmin/register.php")
            val app = PeltaVikActivity.g
            val pList = app!!.profiles!!
            val p = pList[profileId]
            val key = Uri.parse(this.url).getQueryParameter("token")
            val secret = Uri.parse(this.url).getQueryParameter("secret")

            var conn: HttpURLConnection? = null
            try {
                // The token is read before the Firebase listener runs. That listener only
                // refreshes PeltaVikActivity.token later, so this request sends whatever token was
                // already stored.
                val token = PeltaVikActivity.token
                FirebaseInstanceId.getInstance().instanceId
                        .addOnCompleteListener { task ->
                            if (!task.isSuccessful) {
                                Log.w("Synci", "getInstanceId failed", task.exception)
                                return@addOnCompleteListener
                            }

                            PeltaVikActivity.token = task.result.token
                            Log.d("Synci", PeltaVikActivity.token)
                        }

                val typeApp = if (token == "") "0" else "3"
                // The JSON text is joined by hand from profile GUID, device token, type, key and
                // secret, then URL-encoded as the single form field "json" of the POST body.
                data = "json=" + URLEncoder.encode("{\"profileGUID\":\"" + p.GUID + "\",\"deviceID\":"
                        + "\"" + token + "\""
                        + ",\"type\":\"" + typeApp + "\""
                        + ",\"accessKey\":\"" + key + "\""
                        + ",\"accessSecret\":\"" + secret + "\""
                        + "}", "UTF-8")

                val url = URL(requestURL)
                conn = url.openConnection() as HttpURLConnection
                conn!!.doOutput = true
                conn!!.setRequestMethod("POST")
                conn!!.setRequestProperty("Accept-Charset", "UTF-8")

                conn!!.connect()
                val wr = DataOutputStream(conn!!.outputStream)
                wr.writeBytes(data)

                wr.flush()
                wr.close()

                val inp = BufferedInputStream(conn!!.inputStream)

                val rd = BufferedReader(InputStreamReader(inp))
                val answer = StringBuilder()
                // The whole response is read line by line, so any HTTP error that getInputStream
                // raises falls into the IOException branch below.
                while (true) {
                    val line = rd.readLine() ?: break
                    answer.append(line)
                }
            } catch (e: IOException) {
                e.printStackTrace()
                e.toString()
                // not registered at the server, so the profile is not mapped either
                conn?.disconnect()
                return null
            }

            conn!!.disconnect()
            try {
                // After a successful exchange, the name "Garmin" and any userID other than -1 make
                // updateProfile store the token from this.url as the profile's key; weights are
                // then fetched for the newly linked account.
                updateProfile("Garmin", 11, this.url)
                PeltaVikActivity.getGarminWeights()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return null
        }

        override fun onPostExecute(result: Void?) {

            // Runs on the main thread after doInBackground, so the row caption changed by
            // updateProfile in the background appears here.
            adapter!!.notifyDataSetChanged()
        }
    }

    companion object {

        var adapter: SeparatedListAdapter? = null
        const val ITEM_TITLE = "title"
        const val ITEM_CAPTION = "caption"
        var profile: MutableList<Map<String, *>>? = null
        /**
         * A value of -1 means no row has been tapped yet; updateProfile indexes the profile list
         * with it directly.
         */
        var profileId = -1
        var label: TextView? = null
        private var context: WeakReference<Context>? = null
        private var mInstance: GarminView? = null

        /**
         * Singleton controller
         */
        @get:Synchronized
        val instance: GarminView
            get() {
                if (mInstance == null) {
                    mInstance = GarminView()
                }
                return mInstance!!
            }

        /**
         * Builds one list row map under the keys ITEM_TITLE and ITEM_CAPTION, which the
         * SimpleAdapter in onCreate binds to the title and caption views.
         */
        fun createItem(title: String?, caption: String?): Map<String, *> {
            val item: MutableMap<String, String?> = HashMap()
            item[ITEM_TITLE] = title
            item[ITEM_CAPTION] = caption
            return item
        }

        /**
         * Writes the Garmin name and key for the profile at profileId in three places: the
         * profiles table, the in-memory profile object, and the adapter's row list. The key is
         * taken from the token query parameter of url unless userID is -1, in which case it stays
         * empty. lastGarminUpdate is reset to "0" every time.
         */
        fun updateProfile(name: String, userID: Long, url: String?) {
            var mDbHelper: DataBaseHelper? = null
            val pId = GarminView.profileId
            var key: String? = ""
            if (userID != (-1).toLong()) {
                key = Uri.parse(url).getQueryParameter("token")
            }
            val app = PeltaVikActivity.g
            val pList = app!!.profiles!!
            val p = pList[pId]

            // The database helper comes from the activity's weak reference; if that activity has
            // been collected, mDbHelper stays null.
            val activity = GarminView.context!!.get()
            if (activity != null) {
                mDbHelper = DataBaseHelper.getInstance(activity)
            }

            // Every caller locks on the same string literal, so database open, update and close
            // happen one thread at a time.
            synchronized("lockdb") {
                try {
                    mDbHelper!!.openDataBase()
                } catch (sqle: SQLException) {
                    throw sqle
                }

                val cv = ContentValues()
                cv.put("garminName", name)
                cv.put("garminKey", key)

                cv.put("lastGarminUpdate", "0")
                mDbHelper!!.myDataBase!!.update("profiles", cv, "GUID=?", arrayOf(p.GUID))

                mDbHelper!!.close()
            }

            p.garminName = name
            p.garminKey = key
            p.lastGarminUpdate = "0"

            // Assigns the changed list back to the global profiles so other screens see the new
            // Garmin fields.
            PeltaVikActivity.g!!.profiles = pList

            val str = if (name === "") "None" else name

            // Replaces the row at the same index that profileId selected, so the list and the
            // profile data stay in the same order.
            GarminView.profile!!.set(pId, createItem(p.name, str))

        }
    }
}
