// Stand-in for Huawei Wear Engine's P2P messaging: send records the message and reports success to the SendCallback.
package com.huawei.wearengine.p2p

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.huawei.wearengine.WearEngineErrorCode
import com.huawei.wearengine.device.Device

interface SendCallback {
    fun onSendResult(resultCode: Int)
    fun onSendProgress(progress: Long)
}

class Message private constructor(val data: ByteArray) {
    class Builder {
        private var data = ByteArray(0)
        fun setPayload(payload: ByteArray) = apply { data = payload }
        fun build() = Message(data)
    }
}

class P2pClient internal constructor() {
    fun send(device: Device, message: Message, sendCallback: SendCallback): Task<Void> {
        // Nothing reaches a watch and success is reported at once with no progress, unlike Wear
        // Engine, which delivers to the watch app and can report failure codes.
        synchronized(sent) { sent += device to message }
        sendCallback.onSendResult(WearEngineErrorCode.ERROR_CODE_COMM_SUCCESS)
        return Tasks.forResult(null)
    }

    companion object {
        private val sent = ArrayList<Pair<Device, Message>>()

        /** Test hook: every message sent, with the watch it went to. */
        val sentForTest: List<Pair<Device, Message>> get() = synchronized(sent) { sent.toList() }

        internal fun resetForTest() = synchronized(sent) { sent.clear() }
    }
}
