// Stand-in for Google Mobile Ads (com.google.android.gms.ads): a banner that shows nothing and tells its AdListener it loaded.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

abstract class AdListener {
    open fun onAdLoaded() {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdView(context: Context) : FrameLayout(context) {
    var adListener: AdListener? = null

    /**
     * Always reports onAdLoaded; the real SDK can also report onAdFailedToLoad.
     */
    fun loadAd(adRequest: AdRequest) {
        Handler(Looper.getMainLooper()).post { adListener?.onAdLoaded() }
    }
}
