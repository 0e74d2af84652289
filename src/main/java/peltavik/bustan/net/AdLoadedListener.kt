/*
 * Lets screens that listen for the local "sync-update" broadcast refresh when a banner ad loads.
 * PeltaVikActivity.onCreate attaches it to its AdView, and the imports send the same broadcast.
 */
package peltavik.bustan.net

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.ads.AdListener

class AdLoadedListener : AdListener() {
    /**
     * When an ad loads, a local "sync-update" broadcast is sent; PeltaVikActivity.c must
     * be set or this throws.
     */
    override fun onAdLoaded() {
        val intent = Intent("sync-update")
        val c: Context = PeltaVikActivity.c!!
        LocalBroadcastManager.getInstance(c).sendBroadcast(intent)
    }
}
