// Stand-in for Firebase Cloud Messaging: FirebaseMessaging.deliver hands a message to the service the manifest declares, as the push server would.
package com.google.firebase.messaging

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
    open fun onNewToken(token: String) {}
    open fun onMessageReceived(message: RemoteMessage) {}
}

class RemoteMessage(val data: Map<String, String>) {
    val notification: Notification? = null

    class Notification
}

object FirebaseMessaging {
    /** Calls onMessageReceived, on this thread, of each service declared with action com.google.firebase.MESSAGING_EVENT. */
    fun deliver(context: Context, message: RemoteMessage) {
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.packageName)
        for (info in context.packageManager.queryIntentServices(intent, 0)) {
            // A bare instance with no Context and no onCreate call, unlike a service the system
            // starts for a push.
            val service = context.classLoader.loadClass(info.serviceInfo.name).getDeclaredConstructor().newInstance()
            (service as FirebaseMessagingService).onMessageReceived(message)
        }
    }
}
