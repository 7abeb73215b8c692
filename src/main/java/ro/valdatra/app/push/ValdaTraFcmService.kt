/*
 * Shows each incoming push message as a local event notification through NotificationHelper, while
 * new tokens are ignored.
 */
package ro.valdatra.app.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import ro.valdatra.app.data.NotificationHelper

class ValdaTraFcmService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // The new token is not used.
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // The notification payload wins over the data keys, then a fixed default, so a data-only
        // message without a title shows VALDATRA.
        val title = message.notification?.title ?: message.data["title"] ?: "VALDATRA"
        val body = message.notification?.body ?: message.data["body"] ?: "New event"

        NotificationHelper.notifyEvent(
            context = this,
            title = title,
            text = body
        )
    }
}
