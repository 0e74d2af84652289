/*
 * Lets the user view and edit the sharing code stored on a profile, switch which profile is being
 * edited, check a code against a remote service, and send an invitation email. onCreate fills the
 * screen from the profile at the application's current index and remembers that profile's GUID in
 * gUID. The button handlers in onClick then act on whichever profile gUID names. Saving writes the
 * code both to the in-memory list held by Globals and to the "profiles" table, then closes the
 * screen, while checking runs RegisterTask off the main thread and shows its reply in textView4.
 */
package peltavik.bustan.net

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder

class ShareView : Activity(), View.OnClickListener {

    /**
     * GUID of the profile currently shown. The save branch matches profiles by this value, so it
     * must change together with textView3 and editText1 whenever a different profile is displayed.
     */
    var gUID: String? = null
    var editText1: EditText? = null
    var textView3: TextView? = null
    var textView4: TextView? = null
    /**
     * Profile names in list order, built once in onCreate. The chooser dialog relies on index i
     * here being the profile at index i in Globals.profiles.
     */
    lateinit var profileNames: Array<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.share_view)

        val button1: Button = findViewById(R.id.button1)
        val button2: Button = findViewById(R.id.button2)
        val button3: Button = findViewById(R.id.button3)
        val button4: Button = findViewById(R.id.button4)
        val button5: Button = findViewById(R.id.button5)

        button1.setOnClickListener(this)
        button2.setOnClickListener(this)
        button3.setOnClickListener(this)
        button4.setOnClickListener(this)
        button5.setOnClickListener(this)

        editText1 = findViewById<View>(R.id.editText1) as EditText
        textView3 = findViewById<View>(R.id.textView3) as TextView
        textView4 = findViewById<View>(R.id.textView4) as TextView

        val globals = application as Globals
        val allProfiles = globals.profiles!!
        // Starts as a null-filled array cast to Array<String>. The loop below fills every slot
        // before any slot is read.
        profileNames = arrayOfNulls<String>(allProfiles.size) as Array<String>
        var i = 0
        for (profile in allProfiles) {
            profileNames[i++] = profile.name!!
        }
        // current_Index must be a valid position in the list, or this indexing throws.
        val profile = allProfiles[globals.current_Index]
        textView3!!.text = profile.name
        editText1!!.setText(profile.share)
        gUID = profile.GUID
    }

    override fun onClick(v: View) {
        when (v.id) {

            // Leaves without saving, so any edits in editText1 are discarded.
            R.id.button1 -> finish()

            R.id.button2 -> {
                val globals = application as Globals
                val profiles = globals.profiles

                // Every profile whose GUID equals gUID is updated, not only the first match.
                for (profile in profiles!!) {
                    if (gUID == profile.GUID) {
                        profile.share = editText1!!.text.toString()
                        profile.syncStatus = 1 // Profile sync status changed.

                        globals.profiles = profiles
                    }
                }
                // The same text and status are written to the database so the stored row agrees
                // with the in-memory profile. Rows are matched by GUID, the same key the loop
                // uses.
                val db = DataBaseHelper.getInstance(this)!!
                // The open, update and close steps hold the lock on the "lockdb" literal. String
                // literals are interned, so any other block locking the same literal runs one at a
                // time with this one.
                synchronized("lockdb") {
                    db.openDataBase()
                    val values = ContentValues()
                    values.put("syncStatus", 1) // Profile sync status changed.
                    values.put("share", editText1!!.text.toString())
                    db.myDataBase!!.update("profiles", values, "GUID=?", arrayOf(gUID))
                    db.close()
                }
                finish()
            }

            R.id.button3 -> {
                // Passing -1 preselects no entry. Picking a name switches the fields and gUID to
                // that profile without saving edits made to the previous one.
                val builder = AlertDialog.Builder(this)
                    .setTitle("Choose Profile")
                    .setSingleChoiceItems(profileNames, -1
                    ) { dialog, which ->
                        val globals = application as Globals
                        val allProfiles = globals.profiles!!
                        // which is a position in profileNames, which has the same order as this
                        // list.
                        val profile = allProfiles[which]
                        textView3!!.text = profile.name
                        editText1!!.setText(profile.share)
                        gUID = profile.GUID
                        dialog.dismiss()

                    }
                builder.create().show()
            }

            R.id.button4 -> {
                // The request starts only for five or more characters, so "ABC12" is sent but
                // "ABCD" is ignored.
                if (editText1!!.length() > 4) RegisterTask().execute()
            }

            R.id.button5 -> {
                val intent = Intent(Intent.ACTION_SEND)
                intent.putExtra(Intent.EXTRA_TEXT,
                    """
                                      Dear Doctor/Coach,
                                      
                                      I am using an app called 'Monitor Your Weight' that runs on Apple iOS and all Android devices. It has many features which makes it easy for users like myself to enter and track our weight regularly. The app may be downloaded from the following link:  https://app-site.example
                                      
                                      There is an interesting feature which allows you as a Doctor or Coach to register through the website and have the facility to track your clients that use this app. This comes at no cost to you. All you need to do is register through the following link:
                                      
                                      https://app-site.example/member
                                      
                                      Once you successfully register, you will be given a reference number which you may then distribute to your clients to allow them to share their weight profiles with you. By accessing the same link, you will be able to track your clients' weight progress on a regular basis.
                                      
                                      """.trimIndent()
                )
                intent.putExtra(Intent.EXTRA_SUBJECT,
                    "Invitation to register as a Doctor or Coach to freely monitor your clients' weight progress")
                // The "message/rfc822" type steers the chooser toward email apps.
                intent.type = "message/rfc822"
                startActivity(Intent.createChooser(intent, getString(R.string.email_client)))
            }
        }          
    }

    /**
     * As an inner class, the task keeps a reference to the activity so it can reach editText1 and
     * textView4. The lint warning about that reference is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class RegisterTask : AsyncTask<Void, Void, String>() {

        override fun doInBackground(vararg arg: Void): String {
            // The code is URL-encoded as UTF-8 before it goes into the query, so spaces or symbols
            // in it cannot split the query string.
            val url = String.format("https://app-site.example/verify.php?&code=%s", URLEncoder.encode(editText1!!.text.toString(), "UTF-8"))

            val sb = StringBuilder()

            var urlConnection: HttpURLConnection? = null
            try {
                urlConnection = URL(url).openConnection() as HttpURLConnection

                urlConnection.requestMethod = "GET"

                // readLine strips line endings, so the reply's lines are joined with no separator
                // between them.
                BufferedReader(InputStreamReader(urlConnection.inputStream)).use { reader ->

                    var line = reader.readLine()
                    while (line != null) {
                        sb.append(line)
                        line = reader.readLine()
                    }
                }
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: Exception) {
                // Any other failure, including an HTTP error raised when the input stream is read,
                // is printed and then swallowed. The method then returns whatever was read so far,
                // which may be empty.
                e.printStackTrace()
            } finally {
                // Runs whether reading succeeded or failed, so the connection is released in both
                // cases.
                urlConnection?.disconnect()
            }

            return sb.toString()
        }

        override fun onPostExecute(result: String) {
            // Drops "Success" plus one separator character, e.g. "Success ABC123" shows "ABC123";
            // a bare "Success" shows nothing.
            if (result.startsWith("Success")) {
                textView4!!.text = result.drop(8)
            }
            else if (result == "Failure") {
                // Only a reply that is exactly "Failure" shows this message.
                textView4!!.text = "This reference number does not exist: Please make sure you have entered the correct code and try again."
            }
            else {
                // Any other reply, including the empty string left by a failed request, is shown
                // after the network failure text.
                textView4!!.text = getString(R.string.network_fail) + result
            }
        }
    }
}
