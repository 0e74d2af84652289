/*
 * Handles Amazon Device Messaging callbacks. A new registration id is stored in
 * PeltaVikActivity.token. Any incoming message only triggers PeltaVikActivity.syncNow(), and its
 * intent is never read.
 */
package peltavik.bustan.net

import android.content.Intent
import com.amazon.device.messaging.ADMMessageHandlerBase
import com.amazon.device.messaging.ADMMessageReceiver

class AdmService : ADMMessageHandlerBase {
    constructor() : super(AdmService::class.java.name) {}
    constructor(className: String?) : super(className) {}

    override fun onRegistered(newRegistrationId: String) {
        PeltaVikActivity.token = newRegistrationId
    }

    override fun onRegistrationError(errorId: String) {
        println("e $errorId")
    }

    override fun onMessage(intent: Intent) {
        PeltaVikActivity.syncNow()
    }

    override fun onUnregistered(registrationId: String) {}

    /**
     * This receiver hands delivered messages to AdmService, which it names by class.
     */
    class AdmReceiver : ADMMessageReceiver(AdmService::class.java)
}
