/*
 * Receives the browser redirect that ends a login and passes its "code" query parameter to the
 * current AriaView. onCreate starts LoginTask only for URLs that begin with the callback prefix.
 * The task shows a progress dialog, reads the parameter off the main thread and hands the result
 * to the view. It then finishes the activity through onContentChanged.
 */
package peltavik.bustan.net

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle

/**
 * Activity launched by the browser after the user logs in.
 */
class AriaActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val uri = intent.data
        if (uri != null) {
            val url = uri.toString()
            if (url.startsWith(CALLBACK_URL)) LoginTask(this).execute(uri.toString())
        }
    }

    /**
     * Overridden so that LoginTask can close the activity by calling this method.
     */
    override fun onContentChanged() {
        super.onContentChanged()
        finish()
    }

    class LoginTask(private val activity: Activity) :
        AsyncTask<String?, Void?, String?>() {
        private var dialog: Dialog? = null
        override fun onPreExecute() {
            dialog = ProgressDialog.show(activity, null, "Completing login...", true, false)
        }

        override fun doInBackground(vararg params: String?): String? {
            var error: String? = ""
            try {
                val uri = Uri.parse(params[0])
                return uri.getQueryParameter("code")
            } catch (e: Exception) {
                e.printStackTrace()
                // receivedCode then gets this message in place of a code; a URL without a code
                // parameter yields null instead.
                error = e.localizedMessage
            }
            return error
        }

        override fun onPostExecute(result: String?) {
            if (dialog != null && dialog!!.isShowing) {
                dialog!!.dismiss()
            }

            val instance = AriaView.getInstance()
            if (instance != null) {
                val view = instance.get()
                if (view != null) view.receivedCode(result)
            }
            activity.onContentChanged()
        }
    }

    companion object {
        private const val CALLBACK_URL = "peltavik://aria"
    }
}
