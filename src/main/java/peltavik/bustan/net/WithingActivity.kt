/*
 * Receives the OAuth redirect back into the app and completes the Withings login. onCreate acts
 * only when the intent's data URI starts with the callback prefix. LoginTask then checks the
 * returned state against WithingApi2 on a background thread, takes the code, and hands it to
 * WithingView.instance on the main thread. Afterwards it calls onContentChanged, which finishes
 * the activity.
 */
package peltavik.bustan.net

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle

class WithingActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = intent.data
        if (uri != null && uri.toString().startsWith(CALLBACK_URL)) {
            LoginTask(this).execute(uri.toString())
        }
    }

    override fun onContentChanged() {
        super.onContentChanged()
        // onPostExecute calls this hook, so the activity closes once login handling is done.
        finish()
    }

    class LoginTask(private val activity: Activity) : AsyncTask<String, Void, String?>() {
        private var dialog: Dialog? = null
        override fun onPreExecute() {
            dialog = ProgressDialog.show(activity, null, "Completing login...", true,
                    false)
        }

        override fun doInBackground(vararg params: String): String? {
            var respCode: String? = null
            try {
                val uri = Uri.parse(params[0])
                // matchesState clears the stored state on success, so a second redirect carrying
                // the same state gets null.
                respCode = if (WithingApi2.matchesState(uri.getQueryParameter("state"))) {
                    uri.getQueryParameter("code")
                } else {
                    null
                }
            } catch (e: Exception) {
                e.printStackTrace()
                respCode = e.localizedMessage
            }
            return respCode
        }

        override fun onPostExecute(respCode: String?) {
            if (dialog != null) {
                if (dialog!!.isShowing) {
                    dialog!!.dismiss()
                }
            }
            // Nothing is delivered when no WithingView instance exists or no code was obtained,
            // but the activity is still finished below.
            val instance = WithingView.instance
            if (instance != null && respCode != null) {
                instance.receivedCode(respCode, "0")
            }
            activity.onContentChanged()
        }
    }

    companion object {
        private const val CALLBACK_URL = "peltavik://withings"
    }
}
