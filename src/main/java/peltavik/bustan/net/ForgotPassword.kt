/*
 * Screen that clears the app lock when the user types the sync account's password. onClick hashes
 * the typed text with PeltaVikActivity.md5 and compares it with settings.password. On a match it
 * zeroes lock and PIN, both in the database and in the shared settings, then returns to the main
 * activity. Otherwise, or when no account email is set, it only shows a message in textView2.
 */
package peltavik.bustan.net

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

/**
 * Turns the PIN lock off for a user who proves they own the sync account by its password.
 */
class ForgotPassword : Activity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.forgot_password)
        findViewById<Button>(R.id.button1).setOnClickListener(this)
        // The hint is shown at once when no email is set, since there is then no password to check
        // against.
        if (PeltaVikActivity.settings.email.isNullOrEmpty()) {
            findViewById<TextView>(R.id.textView2).text = getString(R.string.forgot_no_account)
        }
    }

    override fun onClick(v: View) {
        val settings = PeltaVikActivity.settings
        val message = findViewById<TextView>(R.id.textView2)
        val typed = findViewById<EditText>(R.id.editText1).text.toString()
        if (settings.email.isNullOrEmpty()) {
            message.text = getString(R.string.forgot_no_account)
        } else if (PeltaVikActivity.md5(typed) == settings.password) {
            // The sync password is stored as its md5, as SynchronizationView and NewAccount save it.
            val db = DataBaseHelper.getInstance(this)!!
            // Both the database and the in-memory settings are cleared, so the unlock takes effect
            // now and still holds after a restart.
            db.updateSettings("lock", "0")
            db.updateSettings("PIN", "0")
            settings.lock = 0
            settings.pIN = 0
            // CLEAR_TOP goes back to an existing PeltaVikActivity instead of stacking a new one,
            // and finish removes this screen.
            startActivity(Intent(this, PeltaVikActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            finish()
        } else {
            message.text = getString(R.string.forgot_wrong_password)
        }
    }
}
