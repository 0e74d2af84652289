// Stand-in for Amazon Device Messaging's client classes: ADMMessageReceiver hands the intent straight to its handler.
@file:Suppress("DEPRECATION")

package com.amazon.device.messaging

import android.app.IntentService
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

abstract class ADMMessageHandlerBase(className: String?) : IntentService(className) {
    protected abstract fun onMessage(intent: Intent)
    protected abstract fun onRegistrationError(errorId: String)
    protected abstract fun onRegistered(registrationId: String)
    protected abstract fun onUnregistered(registrationId: String)

    /** A REGISTRATION intent carries "error", "registration_id" or "unregistered"; any other is a message. */
    public override fun onHandleIntent(intent: Intent?) {
        if (intent == null) return
        if (intent.action != ACTION_REGISTRATION) return onMessage(intent)
        intent.getStringExtra("error")?.let { return onRegistrationError(it) }
        intent.getStringExtra("registration_id")?.let { return onRegistered(it) }
        intent.getStringExtra("unregistered")?.let { onUnregistered(it) }
    }

    companion object {
        const val ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION"
    }
}

open class ADMMessageReceiver(private val serviceClass: Class<out ADMMessageHandlerBase>) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The handler is built through its no-argument constructor and run at once on this thread;
        // the real receiver passes the intent on to the service instead.
        serviceClass.getDeclaredConstructor().newInstance().onHandleIntent(intent)
    }
}
