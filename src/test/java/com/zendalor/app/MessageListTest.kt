/*
 * Robolectric tests of MessageListActivity, which lists the recordings in the app's external Music
 * folder. recording() writes an 8-byte file with a chosen modified time, which sets the order, and
 * registers a 2000 ms duration for playback. row() asks the adapter for a view, and the click
 * helpers idle the main looper after each tap or dialog answer.
 */
package com.zendalor.app

import android.content.Context
import android.content.DialogInterface
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.IOException
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MessageListTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * getExternalFilesDir may return null, and the !! makes a missing folder fail at once.
     */
    private val music = app.getExternalFilesDir(Environment.DIRECTORY_MUSIC)!!

    private fun recording(name: String, modified: Long) = File(music, name).apply {
        writeBytes(ByteArray(8))
        // The modified time is the sort key. Here 1_800_000_000_000 ms is newer than
        // 1_700_000_000_000 ms, so it lists first.
        setLastModified(modified)
        // The 2000 ms duration lets idleFor(3 s) run playback to its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(absolutePath), ShadowMediaPlayer.MediaInfo(2000, 0))
    }

    private fun open() = Robolectric.buildActivity(MessageListActivity::class.java).setup().get()

    private fun row(list: MessageListActivity, position: Int): View {
        val listView = list.findViewById<ListView>(R.id.listView)
        // getView with a null convertView builds a new row each call, so a held row is not
        // refreshed when the data changes. The delete test therefore calls row() again after each
        // change.
        return listView.adapter.getView(position, null, listView)
    }

    private fun click(row: View, id: Int) {
        row.findViewById<Button>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun answer(button: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun myMessagesFromTheMainMenuListsRecordingsNewestFirst() {
        // A stored gender keeps MainActivity open so its menu can be used.
        app.getSharedPreferences("ZendaLorPrefs", Context.MODE_PRIVATE).edit().putString("gender", "male").commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).clickMenuItem(R.id.menu_my_messages)
        val next = shadowOf(main).nextStartedActivity
        assertEquals(MessageListActivity::class.java.name, next.component!!.className)

        recording("Older.3gp", 1_700_000_000_000)
        recording("Newer.3gp", 1_800_000_000_000)
        // A file that is not a recording must not be listed, so the count stays 2.
        File(music, "notes.txt").writeText("not a recording")
        // The files are created before the list is built, so they are in the folder when the
        // screen reads it during setup.
        val list = Robolectric.buildActivity(MessageListActivity::class.java, next).setup().get()

        assertEquals(2, list.findViewById<ListView>(R.id.listView).adapter.count)
        // The title is the file name without its .3gp ending.
        assertEquals("Newer", row(list, 0).findViewById<TextView>(R.id.messageTitle).text)
        assertEquals("Older", row(list, 1).findViewById<TextView>(R.id.messageTitle).text)
        // The expected date uses the default time zone, the same one the list formats with.
        val date = java.text.SimpleDateFormat("dd.MM.yyyy HH:mm").format(1_800_000_000_000)
        assertEquals(date, row(list, 0).findViewById<TextView>(R.id.messageDate).text)
        assertEquals(View.GONE, list.findViewById<View>(R.id.noMessagesText).visibility)
    }

    @Test
    fun anEmptyFolderShowsOnlyThePlaceholder() {
        val list = open()

        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.noMessagesText).visibility)
        // With no recordings only the placeholder shows, and the list itself is hidden.
        assertEquals(View.GONE, list.findViewById<View>(R.id.listView).visibility)
    }

    @Test
    fun playStopAndPlayAnotherKeepOnePlayer() {
        val older = recording("Older.3gp", 1_700_000_000_000)
        val newer = recording("Newer.3gp", 1_800_000_000_000)
        val list = open()
        val first = row(list, 0)
        val second = row(list, 1)
        val firstPlay = first.findViewById<Button>(R.id.playButton)

        click(first, R.id.playButton)
        assertEquals("Stop", firstPlay.text)
        assertEquals(R.drawable.bg_button_round_red, shadowOf(firstPlay.background).createdFromResId)
        assertEquals("Playing Newer.3gp", ShadowToast.getTextOfLatestToast())
        click(first, R.id.playButton)
        assertEquals("Play", firstPlay.text)
        assertEquals(R.drawable.bg_button_round_dark, shadowOf(firstPlay.background).createdFromResId)
        // Stopping releases the player and clears mediaPlayer.
        assertNull(list.mediaPlayer)

        click(first, R.id.playButton)
        // Starting another row while one plays must stop the first, reset its button and keep one
        // player for the list.
        click(second, R.id.playButton)
        assertEquals("Play", firstPlay.text)
        assertEquals("Stop", second.findViewById<Button>(R.id.playButton).text)
        assertEquals(older, list.currentlyPlayingFile)
        assertTrue(list.mediaPlayer!!.isPlaying)

        // Three seconds pass the 2000 ms duration, so completion clears currentlyPlayingFile.
        // Playing a file must not remove it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNull(list.currentlyPlayingFile)
        assertTrue(newer.exists())
    }

    @Test
    fun anUnplayableRecordingShowsItsMessageAndFreesThePlayer() {
        // The empty file plus the exception registered on its path make preparing the player fail.
        val broken = File(music, "Broken.3gp").apply { writeBytes(ByteArray(0)) }
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken.absolutePath), IOException("empty"))
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        val list = open()

        click(row(list, 0), R.id.playButton)

        assertEquals("The recording cannot be played.", ShadowToast.getTextOfLatestToast())
        // Exactly one player was made, and it was released into END after the failure.
        assertEquals(ShadowMediaPlayer.State.END, players.single().state)
        assertNull(list.mediaPlayer)
    }

    @Test
    fun deleteAsksFirstAndYesRemovesTheRow() {
        val keep = recording("Keep.3gp", 1_700_000_000_000)
        val drop = recording("Drop.3gp", 1_800_000_000_000)
        val list = open()

        click(row(list, 0), R.id.deleteButton)
        // The question names the recording by its title, without the extension.
        assertEquals("Do you really want to delete Drop?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(drop.exists())

        click(row(list, 0), R.id.deleteButton)
        // The file is deleted behind the screen's back before Yes is tapped, so deletion fails and
        // shows its toast. The bytes are then written back so the next attempt can succeed.
        drop.delete()
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals("The message could not be deleted.", ShadowToast.getTextOfLatestToast())
        drop.writeBytes(ByteArray(8))

        click(row(list, 0), R.id.deleteButton)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertFalse(drop.exists())
        assertTrue(keep.exists())
        assertEquals("Message deleted", ShadowToast.getTextOfLatestToast())
        // After a successful delete the adapter holds only the kept recording.
        assertEquals(1, list.findViewById<ListView>(R.id.listView).adapter.count)
        assertEquals("Keep", row(list, 0).findViewById<TextView>(R.id.messageTitle).text)
    }

    @Test
    fun theUpArrowFinishesTheScreen() {
        val list = open()

        // android.R.id.home is the toolbar's up arrow.
        shadowOf(list).clickMenuItem(android.R.id.home)

        assertTrue(list.isFinishing)
    }
}
