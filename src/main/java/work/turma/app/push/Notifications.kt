package work.turma.app.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import work.turma.app.R

/**
 * The notifications a push shows. A data message carries `title`, `body` and an optional `tag`; a
 * later message with the same tag replaces the notification. A message with `dismiss` set to a tag
 * (the "dismiss" feature the device registers with) removes that notification instead, e.g. once the
 * session was answered elsewhere.
 */
object Notifications {
    private const val CHANNEL = "sessions"
    private const val ID = 1

    fun createChannels(ctx: Context) {
        manager(ctx).createNotificationChannel(
            NotificationChannel(CHANNEL, "Sessions", NotificationManager.IMPORTANCE_HIGH),
        )
    }

    fun show(ctx: Context, data: Map<String, String>) {
        val manager = manager(ctx)
        data["dismiss"]?.let { tag ->
            manager.cancel(tag, ID)
            return
        }
        val title = data["title"] ?: return
        // A tap opens the app.
        val open = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.let {
            PendingIntent.getActivity(ctx, 0, it, PendingIntent.FLAG_IMMUTABLE)
        }
        val notification = Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_turma)
            .setContentTitle(title)
            .setContentText(data["body"])
            .setStyle(Notification.BigTextStyle().bigText(data["body"]))
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        manager.notify(data["tag"], ID, notification)
    }

    private fun manager(ctx: Context) = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}
