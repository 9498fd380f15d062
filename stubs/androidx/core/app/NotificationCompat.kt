// Stand-in for androidx.core.app.NotificationCompat, which is not served here: its Builder is the
// framework's Notification.Builder.
package androidx.core.app

import android.app.Notification
import android.content.Context

object NotificationCompat {
    @Suppress("DEPRECATION")
    const val PRIORITY_HIGH = Notification.PRIORITY_HIGH

    /**
     * Needs API 26, unlike AndroidX's Builder.
     */
    class Builder(context: Context, channelId: String) : Notification.Builder(context, channelId)
}
