/*
 * Robolectric tests of the reminder path and of PlaybackActivity. fire() sends ReminderReceiver an
 * explicit broadcast with audio_path and echo_title extras and idles the main looper so it is
 * delivered. The receiver must then post a notification that opens playback. capturePlayers()
 * returns a getter for the newest shadow player, which lets the playback test follow the replay
 * that builds a new player.
 */
package com.zendalor.app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.IOException
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ReminderTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the app's NotificationManager, used to read what the receiver posted.
     */
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun recording(name: String) =
        File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), name).apply { writeBytes(ByteArray(8)) }

    /** The broadcast as MainActivity's alarm sends it. */
    private fun fire(path: String) {
        app.sendBroadcast(Intent(app, ReminderReceiver::class.java)
            .putExtra("audio_path", path).putExtra("echo_title", "Mama"))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun capturePlayers(): () -> ShadowMediaPlayer {
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        // The lambda reads the list at call time, so it returns the player made most recently. It
        // throws if none has been made.
        return { players.last() }
    }

    @Test
    fun theReminderPostsANotificationThatOpensPlayback() {
        val file = recording("Mama_20300309_070500.3gp")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        fire(file.absolutePath)

        // The notification is looked up by id 1.
        val notification = notifications.getNotification(1)
        // "android.title" and "android.text" are the keys of Notification.EXTRA_TITLE and
        // EXTRA_TEXT.
        assertEquals("ZendaLor: Mama", notification.extras.getString("android.title"))
        assertEquals("Tap to listen to your message.", notification.extras.getString("android.text"))
        // The tap target carries the same audio_path and echo_title on to PlaybackActivity.
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(PlaybackActivity::class.java.name, open.component!!.className)
        assertEquals(file.absolutePath, open.getStringExtra("audio_path"))
        assertEquals("Mama", open.getStringExtra("echo_title"))
    }

    @Test
    fun noFileOrNoPermissionPostsNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A missing file posts nothing, even with the permission granted.
        fire(File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "gone.3gp").absolutePath)
        // With the permission denied, even an existing file posts nothing.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        fire(recording("Mama.3gp").absolutePath)

        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun playbackPlaysPausesSeeksReachesTheEndReplaysAndDeletes() {
        val file = recording("Mama.3gp")
        // The file's modified time drives the calendar view: day 9, March 2030, 07:05. The month
        // name assumes an English default locale.
        val date = Calendar.getInstance().apply { set(2030, Calendar.MARCH, 9, 7, 5, 0) }
        file.setLastModified(date.timeInMillis)
        // A 5500 ms duration. The timer truncates to whole seconds, so it first shows 00:05.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(5500, 0))
        val player = capturePlayers()
        val intent = Intent(app, PlaybackActivity::class.java)
            .putExtra("audio_path", file.absolutePath).putExtra("echo_title", "Mama")
        val screen = Robolectric.buildActivity(PlaybackActivity::class.java, intent).setup().get()
        fun text(id: Int) = screen.findViewById<TextView>(id).text.toString()
        val playPause = screen.findViewById<Button>(R.id.playPauseButton)

        // Playback must already be running after setup, with no tap.
        assertEquals(ShadowMediaPlayer.State.STARTED, player().state)
        assertEquals("Message: Mama", text(R.id.playbackTitle))
        assertEquals("9", text(R.id.calendarDay))
        assertEquals("March 2030", text(R.id.calendarMonth))
        assertEquals("07:05", text(R.id.calendarTime))
        assertEquals("Remaining: 00:05", text(R.id.timerText))
        assertEquals("||", playPause.text)

        playPause.performClick()
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().state)
        assertEquals("▶", playPause.text)
        playPause.performClick()
        assertEquals(ShadowMediaPlayer.State.STARTED, player().state)
        assertEquals("||", playPause.text)

        val seekBar = screen.findViewById<SeekBar>(R.id.playbackSeekBar)
        // The listener is called directly with fromUser true and 3200 ms, as a drag would call it.
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 3200, true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3200, player().currentPositionRaw)
        // After 500 ms the position is 3700 ms. The remaining time is 5500 − 3700 = 1800 ms, which
        // shows as 00:01, and the periodic update has moved the bar to at least 3700.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals("Remaining: 00:01", text(R.id.timerText))
        assertTrue(seekBar.progress >= 3700)

        // Three more seconds pass the 5500 ms end, so the timer shows the end text and the button
        // shows play again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("End of message", text(R.id.timerText))
        assertEquals("▶", playPause.text)
        // The player that reached the end is kept. Tapping play must release it (END) and start a
        // new one near the beginning, under 1000 ms.
        val finished = player()
        playPause.performClick()
        assertEquals(ShadowMediaPlayer.State.END, finished.state)
        assertEquals(ShadowMediaPlayer.State.STARTED, player().state)
        assertTrue(player().currentPositionRaw < 1000)
        assertEquals("||", playPause.text)

        // Delete removes the file, shows its toast and closes the screen.
        screen.findViewById<Button>(R.id.deleteButton).performClick()
        assertFalse(file.exists())
        assertEquals("Message deleted", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aMissingOrUnplayableFileShowsItsMessage() {
        // A missing file, with no echo_title extra, shows its toast and finishes the screen.
        val missing = Intent(app, PlaybackActivity::class.java)
            .putExtra("audio_path", File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "gone.3gp").absolutePath)
        val gone = Robolectric.buildActivity(PlaybackActivity::class.java, missing).setup().get()
        assertEquals("The recording is missing or empty.", ShadowToast.getTextOfLatestToast())
        assertTrue(gone.isFinishing)

        val broken = recording("broken.3gp")
        // The registered exception makes setDataSource throw, so this readable file still takes
        // the cannot-be-played branch.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken.absolutePath), IOException("unreadable"))
        val intent = Intent(app, PlaybackActivity::class.java).putExtra("audio_path", broken.absolutePath)
        Robolectric.buildActivity(PlaybackActivity::class.java, intent).setup()
        assertEquals("The recording cannot be played.", ShadowToast.getTextOfLatestToast())
    }
}
