// Stand-in for Firebase Instance ID: the token is issued on the device, one per process.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class InstanceIdResult(val token: String)

class FirebaseInstanceId private constructor() {
    val instanceId: Task<InstanceIdResult> get() = Tasks.forResult(result)

    companion object {
        // New in each process here; Firebase keeps the token across restarts.
        private val result = InstanceIdResult(UUID.randomUUID().toString())
        private val instance = FirebaseInstanceId()

        fun getInstance() = instance
    }
}
