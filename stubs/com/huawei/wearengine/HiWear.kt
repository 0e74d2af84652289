// Stand-in for Huawei Wear Engine's entry point: no watch is bonded until a test bonds one.
package com.huawei.wearengine

import android.content.Context
import com.huawei.wearengine.device.Device
import com.huawei.wearengine.device.DeviceClient
import com.huawei.wearengine.p2p.P2pClient

object WearEngineErrorCode {
    const val ERROR_CODE_COMM_SUCCESS = 207
}

object HiWear {
    internal val bonded = ArrayList<Device>()

    fun getDeviceClient(context: Context) = DeviceClient()

    fun getP2pClient(context: Context) = P2pClient()

    /** Test hook: a watch named [name] is bonded from now on. */
    fun bondForTest(name: String) = Device(name).also { synchronized(bonded) { bonded += it } }

    fun resetForTest() {
        synchronized(bonded) { bonded.clear() }
        P2pClient.resetForTest()
    }
}
