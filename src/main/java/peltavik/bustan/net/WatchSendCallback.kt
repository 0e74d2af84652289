/*
 * A stateless wear engine SendCallback; one instance can serve any number of p2p sends, since
 * nothing is recorded.
 */
package peltavik.bustan.net

import com.huawei.wearengine.p2p.SendCallback

class WatchSendCallback : SendCallback {

    /**
     * Both callbacks are empty, so send results and progress are ignored.
     */
    override fun onSendResult(resultCode: Int) {
    }

    override fun onSendProgress(progress: Long) {
    }
}
