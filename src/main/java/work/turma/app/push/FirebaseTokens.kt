package work.turma.app.push

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.tasks.await

/** [PushRegistrar.TokenSource] over Firebase Cloud Messaging. */
internal object FirebaseTokens : PushRegistrar.TokenSource {
    override fun ready(context: Context): Boolean = FirebaseApp.getApps(context).isNotEmpty()

    override suspend fun current(): String? = FirebaseMessaging.getInstance().token.await()

    override suspend fun rotate(): String? {
        FirebaseMessaging.getInstance().deleteToken().await()
        return current()
    }
}
