// Stand-in for Google Sign-In: signing in answers with the device's account, remembered in the app's preferences.
package com.google.android.gms.auth.api.signin

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignInOptions private constructor(internal val email: Boolean) {
    class Builder(options: GoogleSignInOptions) {
        private var email = options.email
        fun requestEmail() = apply { email = true }
        fun build() = GoogleSignInOptions(email)
    }

    companion object {
        @JvmField val DEFAULT_SIGN_IN = GoogleSignInOptions(false)
    }
}

/** [email] is given when the sign-in options asked for it. */
class GoogleSignInAccount internal constructor(val id: String, val email: String?)

class GoogleSignInClient internal constructor(private val context: Context, private val options: GoogleSignInOptions) {
    /** No consent page here: signs the device's account in at once. */
    fun silentSignIn(): Task<GoogleSignInAccount> {
        GoogleSignIn.prefs(context).edit().putBoolean(GoogleSignIn.KEY, options.email).commit()
        return Tasks.forResult(GoogleSignIn.getLastSignedInAccount(context))
    }
}

object GoogleSignIn {
    internal const val KEY = "email"

    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient(context, options)

    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? {
        val prefs = prefs(context)
        if (!prefs.contains(KEY)) return null
        return GoogleSignInAccount("device-account", if (prefs.getBoolean(KEY, false)) "user@device.local" else null)
    }

    internal fun prefs(context: Context) = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE)
}
