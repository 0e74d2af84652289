/*
 * Loads the "url" extra in a WebView with JavaScript, DOM storage and database storage on, and
 * checks every request and every failed load against the "injection" extra. The first URL that
 * contains that string is returned to the caller as the "result" extra with RESULT_OK, and the
 * activity then finishes. checkNotNull throws if the starting intent has no extras.
 */
package peltavik.bustan.net

import android.content.Intent
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

class WebViewer : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.web_view)

        val view: WebView = findViewById(R.id.webview)
        val activity = this

        val b: Bundle = checkNotNull(intent.extras)
        val urlString: String? = b.getString("url")
        val injection: String? = b.getString("injection")

        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        view.settings.databaseEnabled = true

        view.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, progress: Int) {
                // WebView reports progress from 0 to 100, and the window progress scale runs to
                // 10000, so 50 becomes 5000.
                activity.setProgress(progress * 100)
            }
        }

        // Finishes with the URL as result once it contains the injection token
        view.webViewClient = object : WebViewClient() {
            val INJECTION_TOKEN: String? = injection

            // Failed loads are matched as well, so a URL that cannot load still ends the activity
            // when it contains the token.
            override fun onReceivedError(
                view: WebView, errorCode: Int,
                description: String, failingUrl: String
            ) {
                intercept(failingUrl)
            }

            override fun onReceivedError(
                view: WebView, req: WebResourceRequest,
                rerr: WebResourceError
            ) {
                // Redirect to deprecated method, so you can use it in all SDK versions
                onReceivedError(
                    view, rerr.errorCode, rerr.description.toString(),
                    req.url.toString()
                )
            }

            // Called for each resource on a background thread; returning null lets WebView load
            // the resource normally.
            override fun shouldInterceptRequest(
                view: WebView,
                url: String
            ): WebResourceResponse? {
                intercept(url)
                return null
            }

            // The !! throws for any non-null URL when no "injection" extra was given.
            private fun intercept(url: String?) {
                if (url != null && url.contains(
                        INJECTION_TOKEN!!
                    )
                ) {
                    val intent: Intent = Intent()
                    val bundle: Bundle = Bundle()
                    bundle.putString("result", url)
                    intent.putExtras(bundle)
                    setResult(RESULT_OK, intent)
                    finish()
                }
            }
        }
        // Load the initial URL
        if (urlString != null) view.loadUrl(urlString)
    }
}
