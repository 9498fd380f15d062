/*
 * Reacts to a reminder broadcast that carries an audio path and a title. If the file still exists,
 * it posts a notification whose tap opens PlaybackActivity with the same extras plus the current
 * time, formatted. Posting requires the POST_NOTIFICATIONS permission; without it, or when the
 * file is missing, it only logs. The request code and the notification ID are fixed, so a later
 * reminder replaces the previous one instead of stacking.
 */
package com.zendalor.app

import android.Manifest
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.d("ZendaLor", "ReminderReceiver triggered!")

        val path = intent.getStringExtra("audio_path")
        val title = intent.getStringExtra("echo_title") ?: "Echo"

        if (path != null && File(path).exists()) {
            val time = Calendar.getInstance().time
            val formatted = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(time)

            val playIntent = Intent(context, PlaybackActivity::class.java).apply {
                // NEW_TASK is required to start an activity from a receiver context, and
                // CLEAR_TASK clears the task first so playback opens on its own.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                putExtra("audio_path", path)
                putExtra("play_time", formatted)
                putExtra("echo_title", title)
            }

            // With request code 0 and FLAG_UPDATE_CURRENT, every reminder reuses one PendingIntent
            // and overwrites its extras with the latest path and title.
            val pendingIntent = PendingIntent.getActivity(
                context,
                0,
                playIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                val notificationText = context.getString(R.string.label_notification_text)
                val appName = context.getString(R.string.app_name)
                // On API 26 and up, the notification appears only if a channel with this ID is
                // registered.
                val notification = NotificationCompat.Builder(context, "echo_channel")
                    .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                    .setContentTitle( "$appName: $title")
                    .setContentText(notificationText)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build()

                // The fixed ID 1 makes each new reminder replace any reminder notification still
                // showing.
                NotificationManagerCompat.from(context).notify(1, notification)
            } else {
                Log.w("ZendaLor", "Chybí oprávnění POST_NOTIFICATIONS — notifikace nezobrazena.")
            }
        } else {
            Log.e("ZendaLor", "Soubor neexistuje nebo chybí cesta.")
        }
    }
}
