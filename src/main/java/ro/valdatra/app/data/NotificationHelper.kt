package ro.valdatra.app.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.util.concurrent.atomic.AtomicInteger

/**
 * Posts panel events as system notifications on one channel; without the notification permission
 * nothing is posted.
 */
object NotificationHelper {
    private const val CHANNEL_ID = "valdatra_events"
    private val nextId = AtomicInteger(1)

    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Panel events", NotificationManager.IMPORTANCE_HIGH)
        )
    }

    fun notifyEvent(context: Context, title: String, text: String) {
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
        // Each notification gets its own id, so a newer event does not replace an older one.
        try {
            NotificationManagerCompat.from(context).notify(nextId.getAndIncrement(), notification)
        } catch (_: SecurityException) {
        }
    }
}
