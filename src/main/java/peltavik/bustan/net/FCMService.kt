package peltavik.bustan.net

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FCMService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        // Each new registration token replaces the one held in PeltaVikActivity.
        PeltaVikActivity.token = token
    }

    /**
     * Called when message is received.
     *
     * @param message Object representing the message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        message.notification
        // Every incoming message starts a sync, whatever its payload.
        PeltaVikActivity.syncNow()
        PeltaVikActivity.updates
    }
}
