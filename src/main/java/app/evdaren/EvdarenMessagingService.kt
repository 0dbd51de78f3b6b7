package app.evdaren

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * The FCM receiver. Every data push that carries a kind and a title becomes a local
 * notification through NotificationReceiver.
 */
class EvdarenMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // No-op: the token is not stored here.
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // Pushes without a kind or a title are dropped. A missing body shows as empty text.
        val kind = data["kind"] ?: return
        val title = data["title"] ?: return
        val body = data["body"].orEmpty()

        // Drop pushes sent by the signed-in user themselves.
        val from = data["by"].orEmpty()
        // An empty sender never matches, so pushes without "by" are shown, even when nobody is
        // signed in.
        if (from.isNotEmpty() && from == FirebaseAuth.getInstance().currentUser?.uid) return

        NotificationReceiver.show(
            this, title, body,
            channel = "mg.active",
            tournament = data["tournament"].orEmpty(),
            kind = kind,
            category = data["category"],
        )
    }
}
