/*
 * Robolectric tests of MainActivity's record, pick a date, confirm flow, plus playback and the
 * failure paths. Shadows stand in for the recorder, the media player and the AlarmManager. @Before
 * stores a gender so the activity stays open and allows exact alarms. startTake types a title,
 * taps record and recovers the file path from the app's log. stopTake taps record again, writes
 * the bytes itself and registers the file with ShadowMediaPlayer so it can be prepared. Every tap
 * idles the main looper, so posted work finishes before the assertions.
 */
package com.zendalor.app

import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.media.MediaRecorder
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.IOException
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the app's AlarmManager, read after confirm to see what was scheduled.
     */
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private lateinit var screen: ActivityController<MainActivity>
    private lateinit var main: MainActivity

    @Before
    fun start() {
        // Without a stored gender, MainActivity would finish during setup and start the gender
        // screen.
        app.getSharedPreferences("ZendaLorPrefs", Context.MODE_PRIVATE).edit().putString("gender", "female").commit()
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // The controller is kept so tests can drive the later lifecycle steps through to destroy.
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        main = screen.get()
    }

    private fun button(id: Int) = main.findViewById<Button>(id)

    private fun tap(id: Int) {
        button(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun startTake(title: String): File {
        main.findViewById<EditText>(R.id.titleInput).setText(title)
        tap(R.id.recordButton)
        // Takes the newest log line on tag "ZendaLor" with this prefix. last() throws
        // NoSuchElementException if the activity logged none.
        return File(ShadowLog.getLogsForTag("ZendaLor").last { it.msg.startsWith("Start recording to: ") }
            .msg.removePrefix("Start recording to: "))
    }

    /** Stops the take; the test writes the bytes that the microphone would. */
    private fun stopTake(file: File, bytes: Int = 8) {
        tap(R.id.recordButton)
        // With bytes 0 nothing is written. The "Silent" case uses this to reach the
        // missing-or-empty message.
        if (bytes > 0) file.writeBytes(ByteArray(bytes))
        // MediaInfo(3000, 0) is a 3000 ms duration with no preparation delay. The shadow player
        // needs it for this path before it can prepare, and the playback test relies on the 3 s
        // end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(3000, 0))
    }

    private fun record(title: String, bytes: Int = 8) = startTake(title).also { stopTake(it, bytes) }

    private fun pickDateTime(year: Int, month: Int, day: Int, hour: Int, minute: Int) {
        tap(R.id.dateTimeButton)
        // The date dialog comes first. Its positive button, after idling, opens the time dialog,
        // which is then fetched as the newest dialog.
        val date = ShadowDialog.getLatestDialog() as DatePickerDialog
        date.updateDate(year, month, day)
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val time = ShadowDialog.getLatestDialog() as TimePickerDialog
        time.updateTime(hour, minute)
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun recordPickAndConfirmSchedulesTheReminder() {
        val file = startTake("Mama")
        assertEquals("Stop recording", button(R.id.recordButton).text)
        assertEquals(R.drawable.button_red, shadowOf(button(R.id.recordButton).background).createdFromResId)
        assertEquals(View.GONE, button(R.id.confirmButton).visibility)
        stopTake(file)
        // The file name is the title, eight digits, an underscore, six digits and .3gp, for
        // example Mama_20300309_070500.3gp.
        assertTrue(file.name.matches(Regex("Mama_\\d{8}_\\d{6}\\.3gp")))
        assertEquals(app.getExternalFilesDir(android.os.Environment.DIRECTORY_MUSIC), file.parentFile)
        assertEquals("Record again", button(R.id.recordButton).text)
        assertEquals(View.VISIBLE, button(R.id.confirmButton).visibility)
        assertEquals(View.VISIBLE, button(R.id.playButton).visibility)

        // Calendar months are 0-based, so MARCH is 2. The info text shows it as 03 in dd.MM.yyyy
        // HH:mm.
        pickDateTime(2030, Calendar.MARCH, 9, 7, 5)
        assertEquals("Reminder at 09.03.2030 07:05", main.findViewById<TextView>(R.id.infoText).text)
        tap(R.id.confirmButton)

        val alarm = alarms.scheduledAlarms.single()
        // set() leaves the current milliseconds in place. For that reason the trigger time is
        // compared in whole seconds: for example 1899...123 ms and 1899...000 ms both become the
        // same second.
        val expected = Calendar.getInstance().apply { set(2030, Calendar.MARCH, 9, 7, 5, 0) }
        assertEquals(expected.timeInMillis / 1000, alarm.triggerAtMs / 1000)
        // savedIntent recovers the intent wrapped inside the alarm's PendingIntent.
        val intent = shadowOf(alarm.operation).savedIntent
        assertEquals(ReminderReceiver::class.java.name, intent.component!!.className)
        assertEquals(file.absolutePath, intent.getStringExtra("audio_path"))
        assertEquals("Mama", intent.getStringExtra("echo_title"))
        assertEquals("Reminder scheduled", ShadowToast.getTextOfLatestToast())
        // After confirm the form is reset: the record label and background, the empty title and
        // the hidden confirm button.
        assertEquals("Record", button(R.id.recordButton).text)
        assertEquals(R.drawable.button_bg, shadowOf(button(R.id.recordButton).background).createdFromResId)
        assertEquals("", main.findViewById<EditText>(R.id.titleInput).text.toString())
        assertEquals(View.GONE, button(R.id.confirmButton).visibility)
    }

    @Test
    fun recordingAgainKeepsOnlyTheSecondTake() {
        // Recording a second take deletes the first take's file and keeps only the newest.
        val first = record("First")
        val second = record("Second")

        assertFalse(first.exists())
        assertTrue(second.exists())
    }

    @Test
    fun listenThenStopAndTheEndOfTheSoundTurnsTheButtonBack() {
        record("Song")
        tap(R.id.playButton)
        assertEquals("Stop", button(R.id.playButton).text)
        tap(R.id.playButton)
        assertEquals("Listen", button(R.id.playButton).text)

        tap(R.id.playButton)
        // Advancing 4 s passes the 3000 ms duration registered in stopTake. The completion
        // callback then turns the button back to Listen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals("Listen", button(R.id.playButton).text)

        val players = mutableListOf<ShadowMediaPlayer>()
        // Registered only now, so only players created from here on are captured. single() asserts
        // that the next tap made exactly one.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        tap(R.id.playButton)
        // Tearing the activity down while sound plays must release the player, which leaves its
        // shadow in END.
        screen.pause().stop().destroy()
        assertEquals(ShadowMediaPlayer.State.END, players.single().state)
    }

    /** A recorder whose stop fails, as it does when stopped right after starting. */
    @Implements(MediaRecorder::class)
    class StopFailsRecorder : ShadowMediaRecorder() {
        init { made.add(this) }

        @Implementation
        override fun stop() = throw RuntimeException("stop failed")

        companion object { val made = mutableListOf<StopFailsRecorder>() }
    }

    @Test
    @Config(shadows = [StopFailsRecorder::class])
    fun aTakeThatFailsToStopIsReleasedCannotCrashPlayAndCanBeRecordedAgain() {
        StopFailsRecorder.made.clear()
        val file = startTake("Quick")
        tap(R.id.recordButton)
        assertEquals("Stopping the recording failed: stop failed", ShadowToast.getTextOfLatestToast())
        // The failed stop must still release the recorder.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, StopFailsRecorder.made.single().state)

        // addException makes setDataSource on this path throw, so playing the failed take takes
        // the cannot-be-played branch.
        ShadowMediaPlayer.addException(DataSource.toDataSource(file.absolutePath), IOException("empty"))
        tap(R.id.playButton)
        assertEquals("The recording cannot be played.", ShadowToast.getTextOfLatestToast())
        assertEquals("Listen", button(R.id.playButton).text)

        tap(R.id.recordButton)
        assertEquals("Stop recording", button(R.id.recordButton).text)
        screen.pause().stop().destroy()
        // last() is the recorder of the take started after the failure, and destroying the
        // activity must release it as well.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, StopFailsRecorder.made.last().state)
    }

    @Test
    fun confirmWithoutDatePermissionOrFileSchedulesNothing() {
        // Three refusals in a row on one activity. Each record() replaces the previous take, and
        // none of them may schedule an alarm.
        record("NoDate")
        tap(R.id.confirmButton)
        assertEquals("Pick a date and time first.", ShadowToast.getTextOfLatestToast())

        record("Silent", bytes = 0)
        pickDateTime(2030, Calendar.MARCH, 9, 7, 5)
        tap(R.id.confirmButton)
        assertEquals("The recording is missing or empty.", ShadowToast.getTextOfLatestToast())

        // Once exact alarms are no longer allowed, confirm opens the app's details settings
        // instead of scheduling.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        record("NoPermission")
        pickDateTime(2030, Calendar.MARCH, 9, 7, 5)
        tap(R.id.confirmButton)
        assertEquals("Allow exact alarms for this app, then confirm again.", ShadowToast.getTextOfLatestToast())
        val settings = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The data URI names the application id, com.zendalor.app.
        assertEquals("package:com.zendalor.app", settings.dataString)

        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
