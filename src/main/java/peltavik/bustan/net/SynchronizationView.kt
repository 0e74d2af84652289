/*
 * Lets the user set up cloud synchronization. A two-state radio group turns sync on or off, a seek
 * bar sets the sync interval in minutes, and a button checks an email and password against a
 * remote endpoint. Every change is written to the shared in-memory settings object on
 * PeltaVikActivity and also to the database through DataBaseHelper.updateSettings, which keeps the
 * two in step. onCreate wires the buttons and registers a "sync-update" local broadcast receiver,
 * which onDestroy unregisters. onResume rebinds the views from the current settings and refreshes
 * the last-sync label, and validation runs on a background AsyncTask whose reply decides whether
 * sync ends up enabled or disabled.
 */
package peltavik.bustan.net

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.iid.FirebaseInstanceId

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat

class SynchronizationView : Activity(), SeekBar.OnSeekBarChangeListener,
    RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    /**
     * onResume prefills this with the stored email; editText2 holds the raw password, which is
     * hashed with md5 before it is sent or stored.
     */
    var editText1: EditText? = null
    var editText2: EditText? = null
    var seekBar1: SeekBar? = null
    var progress1: ProgressBar? = null
    var textView4: TextView? = null
    var textView2: TextView? = null
    /**
     * Created in onCreate and kept so that onDestroy unregisters the same instance; the !! there
     * depends on onCreate having run first.
     */
    var mMessageReceiver: BroadcastReceiver? = null
    var segmentText: SegmentedRadioGroup? = null

    /**
     * Sets the Globals stop-timer flag to true while this screen is visible; onStop sets it back
     * to false.
     */
    public override fun onStart() {
        super.onStart()
        (application as Globals).setStopTimer(true)
    }

    public override fun onStop() {
        super.onStop()
        (application as Globals).setStopTimer(false)
    }

    public override fun onResume() {
        super.onResume()
        val settings = PeltaVikActivity.settings
        editText1 = findViewById<View>(R.id.editText1) as EditText
        editText2 = findViewById<View>(R.id.editText2) as EditText
        editText1?.setText(settings.email)
        seekBar1 = findViewById<View>(R.id.seekBar1) as SeekBar
        seekBar1?.setOnSeekBarChangeListener(this)
        // The !! throws if syncFreq was never loaded.
        seekBar1?.progress = settings.syncFreq!!
        textView4 = findViewById<View>(R.id.textView4) as TextView
        textView4?.text =
            settings.syncFreq.toString() + " " + getString(R.string.minutes)

        segmentText = findViewById<View>(R.id.segment_text1) as SegmentedRadioGroup

        // Any syncEnabled value other than 0 or 1 leaves neither segment checked.
        if (settings.syncEnabled == 0) {
            segmentText?.check(R.id.button_disabled)
        } else if (settings.syncEnabled == 1) {
            segmentText?.check(R.id.button_enabled)
        }
        // The listener is attached after check, so the first restore of the saved state does not
        // call onCheckedChanged and does not rewrite the database or start a sync.
        segmentText?.setOnCheckedChangeListener(this)

        updateData()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.synchronization_view)
        val btnTag = findViewById<View>(R.id.button1) as Button
        val valButton = findViewById<View>(R.id.button2) as Button
        val resetButton = findViewById<View>(R.id.button3) as Button
        val newAcctButton = findViewById<View>(R.id.button4) as Button
        val shareButton = findViewById<View>(R.id.button5) as Button
        btnTag.setOnClickListener(this)
        valButton.setOnClickListener(this)
        resetButton.setOnClickListener(this)
        newAcctButton.setOnClickListener(this)
        shareButton.setOnClickListener(this)
        progress1 = findViewById<View>(R.id.progressBar1) as ProgressBar
        progress1?.visibility = ProgressBar.GONE
        mMessageReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                updateData()
            }
        }
        // Any "sync-update" local broadcast refreshes the last-sync label through updateData.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            mMessageReceiver!!,
            IntentFilter("sync-update")
        )
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver!!)
        super.onDestroy()
    }

    /**
     * Reads the Globals settings list, and if that list is non-null but empty, waits 5000 ms
     * before reading; otherwise the update is posted with no delay. lastModified is read as
     * seconds since the epoch and multiplied by 1000 to get milliseconds for SimpleDateFormat, so
     * "1700000000" becomes 1.7e12 ms. A value below 1, such as "0", shows "not synced", and a null
     * value leaves the label unchanged.
     */
    fun updateData() {
        val handler = Handler()
        var delay = 0
        val settings: List<Settings?>? = (application as Globals).settings
        // Wait for the settings to load before showing the sync state
        if (settings != null && settings.isEmpty()) delay = 5000

        // Handler() is bound to the calling thread's looper, so the label is updated on the main
        // thread.
        handler.postDelayed({
            val settings = PeltaVikActivity.settings
            val dt = SimpleDateFormat("MMMM dd, yyyy - HH:mm:ss")
            textView2 = findViewById<View>(R.id.textView2) as TextView
            if (settings.lastModified != null) {
                if (settings.lastModified!!.toDouble() < 1) textView2?.text =
                    getString(R.string.not_synced)
                else textView2?.let {
                    it.text = getString(R.string.last_synced) + ": " +
                            dt.format(settings.lastModified?.toDouble()?.times(1000))
                }
            }
        }, delay.toLong()
        )
    }

    /**
     * button1 syncs and closes the screen, button2 checks the email format locally before any
     * network call, and button5 opens sharing only when current_Profile is 0 or greater.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.button1 -> {
                PeltaVikActivity.syncNow()
                finish()
            }
            R.id.button2 -> {
                if (PeltaVikActivity.validateEmail(editText1?.text.toString())) {
                    textView2?.text = "email format validated"
                    // The spinner stays visible until ValidateTask.onPostExecute hides it.
                    progress1?.visibility = ProgressBar.VISIBLE
                    val task = ValidateTask()
                    task.execute()
                } else {
                    textView2?.text = getString(R.string.invalid_email)
                }
            }
            R.id.button3 -> {
                val intentW = Intent(this, ResetPasswordView::class.java)
                startActivity(intentW)
            }
            R.id.button4 -> {
                val intentX = Intent(this, NewAccount::class.java)
                startActivity(intentX)
            }
            R.id.button5 -> {
                if ((application as Globals).current_Profile > -1) {
                    val intentY = Intent(this, ShareView::class.java)
                    startActivity(intentY)
                }
            }
        }
    }

    /**
     * Enabling saves "1", then asynchronously fetches the Firebase instance token into
     * PeltaVikActivity.token, and calls syncNow without waiting for that listener. Disabling only
     * saves "0".
     */
    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        val mDb = DataBaseHelper.getInstance(this)
        val settings = PeltaVikActivity.settings
        when (checkedId) {
            R.id.button_enabled -> {
                mDb?.updateSettings("syncEnabled", "1")
                settings.syncEnabled = 1
                FirebaseInstanceId.getInstance().instanceId
                    .addOnCompleteListener { task ->
                        if (!task.isSuccessful) {
                            Log.w("Synci", "getInstanceId failed", task.exception)
                            return@addOnCompleteListener
                        }
                        PeltaVikActivity.token = task.result!!.token
                        Log.d("Synci", "token received")
                    }
                PeltaVikActivity.syncNow()
            }
            R.id.button_disabled -> {
                mDb?.updateSettings("syncEnabled", "0")
                settings.syncEnabled = 0
            }
        }
    }

    /**
     * The label follows every move of the slider, but the value is saved only in
     * onStopTrackingTouch, so a drag does not write to the database at each step.
     */
    override fun onProgressChanged(
        seekBar: SeekBar, progress: Int,
        fromUser: Boolean
    ) {
        (findViewById<View>(R.id.textView4) as TextView).text =
            progress.toString() + " " + getString(R.string.minutes)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    /**
     * The value is clamped to at least one minute, so a progress of 0 is saved as 1 even though
     * the label showed 0.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        val mDb = DataBaseHelper.getInstance(this)
        var saveValue = seekBar1?.progress
        if (saveValue != null) {
            if (saveValue < 1) saveValue = 1
        }
        val settings = PeltaVikActivity.settings
        mDb?.updateSettings("syncFreq", "" + saveValue)
        settings.syncFreq = saveValue
    }

    /**
     * The email and password are copied from the views in init, when execute is called on the UI
     * thread, so doInBackground never touches the views.
     */
    private inner class ValidateTask : AsyncTask<Void?, Void?, String>() {
        var email: String
        var pass: String

        init {
            email = editText1?.text.toString()
            pass = editText2?.text.toString()
        }

        /**
         * Sends a form-encoded POST with the URL-encoded email and the md5 of the password, and
         * returns the whole reply joined without line breaks. Any exception is printed, and the
         * method returns whatever was read before the error, often an empty string, which
         * onPostExecute reports as a network failure.
         */
        override fun doInBackground(vararg voids: Void?): String {
            var line: String?
            // The credentials go in the POST body, not in the URL, which servers and proxies log
            val body = String.format(
                "email=%s&password=%s",
                URLEncoder.encode(email, "UTF-8"),
                PeltaVikActivity.md5(pass)
            )
            val strb = StringBuilder()
            var conn: HttpURLConnection? = null
            try {
                conn = URL("https://sync-service.example/validate.php").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.outputStream.use { it.write(body.toByteArray()) }
                // readLine drops line terminators, so a reply of "Success" followed by a newline
                // still compares equal to "Success".
                BufferedReader(InputStreamReader(conn.inputStream)).use { reader ->
                    while (reader.readLine().also { line = it } != null) {
                        strb.append(line)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Runs on both success and failure, so the connection is always released.
                conn?.disconnect()
            }
            return strb.toString()
        }

        /**
         * Only the exact replies "Success" and "Failure" change settings; any other reply,
         * including an empty one, is shown after the network-failure text. On success, the email
         * and password are read again from the views as they are at completion time.
         */
        override fun onPostExecute(response: String) {
            val mDb = DataBaseHelper.getInstance(this@SynchronizationView)
            val settings = PeltaVikActivity.settings
            progress1?.visibility = ProgressBar.GONE
            if (response == "Success") {
                textView2?.text = getString(R.string.sync_success)
                settings.email = editText1?.text.toString()
                settings.password = PeltaVikActivity.md5(editText2?.text.toString())
                settings.syncEnabled = 1

                mDb?.updateSettings("email", editText1?.text.toString())
                mDb?.updateSettings("password", PeltaVikActivity.md5(editText2?.text.toString()))
                mDb?.updateSettings("syncEnabled", "1")
                // If the group was on disabled, this check fires onCheckedChanged, which also
                // requests a token and calls syncNow.
                segmentText?.check(R.id.button_enabled)

                // "Full sync" calls resync(true), and the negative button only closes the dialog.
                AlertDialog.Builder(this@SynchronizationView)
                    .setTitle(R.string.successful_validation)
                    .setMessage(R.string.proceed_with_sync)
                    .setPositiveButton(R.string.full_sync) { _, _ ->
                        PeltaVikActivity.resync(true)
                    }
                    .setNegativeButton(R.string.ok) { _, _ -> }
                    .show()
            } else if (response == "Failure") {
                // Failure turns sync off in memory, in the database and in the radio group.
                textView2?.text = getString(R.string.sync_fail)
                settings.syncEnabled = 0
                mDb?.updateSettings("syncEnabled", "0")
                segmentText?.check(R.id.button_disabled)
            } else textView2?.text = String.format(
                "%s %s",
                getString(R.string.network_fail),
                response
            )
        }
    }
}
