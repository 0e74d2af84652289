/*
 * Registers a new account: the screen collects an email and a password typed twice, checks them
 * locally, then posts the email and an MD5 hash of the password to a server on a background task.
 * onCreate must run first, because onClick and the task read the view fields it fills. onClick
 * checks, in order, that the passwords match, their length and the email format, and only then
 * shows progress and starts RegisterTask. The response text decides the outcome in onPostExecute:
 * "Success" stores the credentials, starts a sync and closes the screen, and anything else shows a
 * message.
 */
package peltavik.bustan.net

import android.app.Activity
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder

class NewAccount : Activity(), View.OnClickListener {
    var editText1: EditText? = null
    var editText2: EditText? = null
    var editText3: EditText? = null
    var textView1: TextView? = null
    var progress1: ProgressBar? = null

    /** Called when the activity is first created.  */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.new_account)
        val button0 = findViewById<View>(R.id.button0) as Button
        val button1 = findViewById<View>(R.id.button1) as Button
        button0.setOnClickListener(this)
        button1.setOnClickListener(this)
        editText1 = findViewById<View>(R.id.editText1) as EditText
        editText2 = findViewById<View>(R.id.editText2) as EditText
        editText3 = findViewById<View>(R.id.editText3) as EditText
        textView1 = findViewById<View>(R.id.TextView01) as TextView
        progress1 = findViewById<View>(R.id.progressBar1) as ProgressBar
        // The progress bar stays hidden until a registration request starts.
        progress1!!.setVisibility(View.GONE)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.button0 -> {
                finish()
            }
            R.id.button1 -> {
                val password1 = editText2!!.text.toString()
                val password2 = editText3!!.text.toString()
                if (password1 == password2) {
                    // length() counts the characters in the first password field, so more than 5
                    // means at least 6: "abcde" is rejected and "abcdef" passes. Checking one
                    // field is enough because the two already match.
                    if (editText2!!.length() > 5) {
                        if (PeltaVikActivity.validateEmail(
                                editText1!!.text.toString()
                            )
                        ) {
                            textView1!!.text = "Registering..."
                            progress1!!.setVisibility(View.VISIBLE)
                            val task = RegisterTask()
                            // The password is hashed before it leaves the device. The task
                            // receives the email at index 0 and the hash at index 1, the order
                            // doInBackground reads them in.
                            task.execute(editText1!!.text.toString(), PeltaVikActivity.md5(editText2!!.text.toString()))
                        } else textView1!!.text = getString(R.string.invalid_email)
                    } else textView1!!.text = "Password should be at least 6 characters in length. Please select another password."
                } else textView1!!.text = "Passwords do not match. Please re-enter your passwords."
            }
        }
    }

    private inner class RegisterTask() : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg credentials: String): String {
            // The credentials go in the POST body, not in the URL, which servers and proxies log
            val body =
                String.format(
                    "email=%s&password=%s",
                    URLEncoder.encode(credentials[0], "UTF-8"),
                    URLEncoder.encode(credentials[1], "UTF-8")
                )
            // If any exception is thrown, this builder keeps whatever was read before it, often
            // nothing, and that text is returned; onPostExecute then shows the network failure
            // message with it appended.
            val responseString = StringBuilder()
            var conn: HttpURLConnection? = null
            try {
                val url = URL("https://scale-sync.example/register.php")
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.outputStream.use { it.write(body.toByteArray()) }
                BufferedReader(InputStreamReader(conn.inputStream)).use { reader ->
                    var line: String?
                    while ((reader.readLine().also { line = it }) != null) responseString.append(line)
                }
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Disconnect runs after both success and failure; conn is still null if opening
                // the connection threw.
                conn?.disconnect()
            }
            return responseString.toString()
        }

        override fun onPostExecute(result: String) {
            progress1!!.setVisibility(View.GONE)
            // The match is exact and case-sensitive, so any other text, including an empty result,
            // falls through to the branches below.
            if (result == "Success") {
                textView1!!.text = "Account sucessfully created"
                // The email and password are read again from the fields here rather than taken
                // from the values that were sent.
                val dbh = DataBaseHelper.getInstance(this@NewAccount)
                val s = PeltaVikActivity.settings
                s.email = editText1!!.text.toString()
                s.password = PeltaVikActivity.md5(editText2!!.text.toString())
                s.syncEnabled = 1
                // The same three values go both to the in-memory settings and to the database, so
                // the current session and later launches agree, and sync is enabled before syncNow
                // runs.
                dbh!!.updateSettings("email", editText1!!.text.toString())
                dbh.updateSettings("password", PeltaVikActivity.md5(editText2!!.text.toString()))
                dbh.updateSettings("syncEnabled", "1")
                PeltaVikActivity.syncNow()
                finish()
            } else if (result == "Failure") textView1!!.text = "Failed: This E-mail Login ID has already been registered earlier." else textView1!!.text =
                getString(R.string.network_fail) + result
        }
    }
}
