// Stand-in for androidx.core.app.NotificationManagerCompat, which is not served here: notify is
// handed on to the framework's NotificationManager.
package androidx.core.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context

/**
 * Offers only notify, unlike AndroidX's class.
 */
class NotificationManagerCompat private constructor(private val manager: NotificationManager) {

    fun notify(id: Int, notification: Notification) {
        manager.notify(id, notification)
    }

    companion object {
        fun from(context: Context) =
            NotificationManagerCompat(context.getSystemService(NotificationManager::class.java))
    }
}
