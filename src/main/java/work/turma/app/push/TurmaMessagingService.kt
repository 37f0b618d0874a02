package work.turma.app.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import work.turma.app.TurmaApplication

/**
 * FCM delivery. Builds the notification from the raw data map via
 * [Notifications.show] and forwards new tokens to [PushRegistrar].
 */
class TurmaMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // A message with an empty data map shows no notification.
        if (data.isEmpty()) return // ignore messages without data
        Notifications.show(applicationContext, data)
    }

    /**
     * If the application is not a TurmaApplication, the new token is not forwarded.
     */
    override fun onNewToken(token: String) {
        (application as? TurmaApplication)?.let { app ->
            PushRegistrar.onNewToken(applicationContext, app.container, token)
        }
    }
}
