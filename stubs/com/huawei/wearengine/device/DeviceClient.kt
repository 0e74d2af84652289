// Stand-in for Huawei Wear Engine's device client: lists the watches bonded (HiWear.bondForTest).
package com.huawei.wearengine.device

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.huawei.wearengine.HiWear

class Device internal constructor(val name: String)

class DeviceClient internal constructor() {
    fun getBondedDevices(): Task<List<Device>> = Tasks.forResult(synchronized(HiWear.bonded) { HiWear.bonded.toList() })
}
