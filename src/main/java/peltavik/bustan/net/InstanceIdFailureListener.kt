/*
 * Failure callback for the Firebase instance-id lookup in PeltaVikActivity.onCreate; after a
 * failure, the push token stays empty.
 */
package peltavik.bustan.net

import android.util.Log

import com.google.android.gms.tasks.OnFailureListener

class InstanceIdFailureListener : OnFailureListener {
    /**
     * The failure is only logged under the tag "Synci"; nothing retries.
     */
    override fun onFailure(e: Exception) {
        Log.w("Synci", "getInstanceId failed", e)
    }
}
