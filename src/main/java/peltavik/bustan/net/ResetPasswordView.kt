/*
 * Screen that asks the server to reset the password for an e-mail address. onCreate fills the
 * field with the saved e-mail. A click validates it through PeltaVikActivity.validateEmail and
 * then either shows an error or starts ResetTask. ResetTask fetches the answer off the main
 * thread, and onPostExecute, back on it, hides the progress bar and turns the body into a message.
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
import java.net.URL
import java.net.URLEncoder

class ResetPasswordView : Activity(), View.OnClickListener {

    var editText1: EditText? = null
    var textView2: TextView? = null
    var progress1: ProgressBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.reset_password_view)
        editText1 = findViewById(R.id.editText1)
        textView2 = findViewById(R.id.textView2)
        progress1 = findViewById(R.id.progressBar1)
        // Hidden until a request is running; onPostExecute hides it again.
        progress1?.visibility = ProgressBar.GONE
        editText1?.setText(PeltaVikActivity.settings.email)
        findViewById<Button>(R.id.button1).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        val email = editText1?.text.toString()
        if (PeltaVikActivity.validateEmail(email)) {
            progress1?.visibility = ProgressBar.VISIBLE
            ResetTask(email).execute()
        } else {
            textView2?.text = getString(R.string.invalid_email)
        }
    }

    private inner class ResetTask(private val email: String) : AsyncTask<Void?, Void?, String>() {
        override fun doInBackground(vararg voids: Void?): String {
            val strb = StringBuilder()
            try {
                // URL-encoding keeps characters such as + and & in the address from changing the
                // query.
                val url = "https://sync-service.example/reset.php?email=" + URLEncoder.encode(email, "UTF-8")
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                // Lines are joined with their terminators dropped, so a body of Success followed
                // by a newline compares as Success.
                BufferedReader(InputStreamReader(conn.inputStream)).use { r -> r.lineSequence().forEach { strb.append(it) } }
            } catch (e: Exception) {
                // A failure is swallowed and whatever was read, often nothing, is returned.
                e.printStackTrace()
            }
            return strb.toString()
        }

        override fun onPostExecute(response: String) {
            progress1?.visibility = ProgressBar.GONE
            textView2?.text = when (response) {
                "Success" -> getString(R.string.reset_success)
                "Failure" -> getString(R.string.reset_fail)
                else -> String.format("%s %s", getString(R.string.network_fail), response)
            }
        }
    }
}
