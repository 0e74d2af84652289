package peltavik.bustan.net

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.ads.AdListener

class PeltaVikActivityOnCreate1 : AdListener() {
    /**
     * When an ad loads, a local "sync-update" broadcast is sent; PeltaVikActivity.c must
     * hold that activity or the cast throws.
     */
    override fun onAdLoaded() {
        val intent = Intent("sync-update")
        val c: Context = PeltaVikActivity.c as PeltaVikActivity
        LocalBroadcastManager.getInstance(c).sendBroadcast(intent)
    }
}
