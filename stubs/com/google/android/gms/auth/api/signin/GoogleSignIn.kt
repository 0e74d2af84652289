// Stand-in for Google Sign-In: signing in answers with the device's account, remembered in the app's preferences.
package com.google.android.gms.auth.api.signin

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignInOptions private constructor() {
    class Builder(private val options: GoogleSignInOptions) {
        fun requestEmail() = this // the account's email is never read here
        fun build() = options
    }

    companion object {
        @JvmField val DEFAULT_SIGN_IN = GoogleSignInOptions()
    }
}

class GoogleSignInAccount internal constructor(val id: String)

class GoogleSignInClient internal constructor(private val context: Context) {
    /** No consent page here: signs the device's account in at once. */
    fun silentSignIn(): Task<GoogleSignInAccount> {
        GoogleSignIn.prefs(context).edit().putBoolean(GoogleSignIn.KEY, true).commit()
        return Tasks.forResult(GoogleSignIn.getLastSignedInAccount(context))
    }
}

object GoogleSignIn {
    internal const val KEY = "signedIn"

    /**
     * The options are ignored here; Google Sign-In configures the client from them.
     */
    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient(context)

    /**
     * The account id is fixed here, whereas Google Sign-In returns the account actually signed in.
     */
    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? =
        if (prefs(context).contains(KEY)) GoogleSignInAccount("device-account") else null

    internal fun prefs(context: Context) = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE)
}
