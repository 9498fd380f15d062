/*
 * Lists recorded .3gp messages from the app's external music directory, newest first, and lets the
 * user play, stop or delete each one. loadMessages builds a fresh adapter whenever the files or
 * the playback state change. Each row's play button calls startPlayback or stopPlayback, which
 * share mediaPlayer, currentlyPlayingFile and currentlyPlayingButton as the record of what is
 * playing. startPlayback stops the previous recording first, so at most one MediaPlayer exists at
 * a time, and onDestroy releases it.
 */
package com.zendalor.app

import android.graphics.Color
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

class MessageListActivity : AppCompatActivity() {

    private lateinit var listView: ListView
    private lateinit var noMessagesText: TextView

    /**
     * Non-null only between a successful prepare in startPlayback and the next stopPlayback;
     * currentlyPlayingFile and currentlyPlayingButton are set and cleared alongside it.
     */
    public var mediaPlayer: MediaPlayer? = null
    public var currentlyPlayingFile: File? = null  // Track currently playing file
    private var currentlyPlayingButton: Button? = null  // Track current play button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_list)

        // Set status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
            window.statusBarColor = Color.parseColor("#ffefd6")
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.statusBarColor = Color.parseColor("#ffefd6")
        }

        // Set up toolbar with back button
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The up arrow enabled here is handled in onOptionsItemSelected as a back press.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setTitleTextAppearance(this, R.style.ToolbarTitleText)

        noMessagesText = findViewById(R.id.noMessagesText)
        listView = findViewById(R.id.listView)

        loadMessages()
    }

    internal fun loadMessages() {
        // getExternalFilesDir can return null when external storage is unavailable; the safe-call
        // chain then yields an empty list and the empty-state text is shown. A file modified later
        // sorts above an older one.
        val directory = getExternalFilesDir(Environment.DIRECTORY_MUSIC)
        val messages = directory?.listFiles { file ->
            file.extension == "3gp"
        }?.sortedByDescending { it.lastModified() } ?: emptyList()

        if (messages.isEmpty()) {
            noMessagesText.visibility = TextView.VISIBLE
            listView.visibility = ListView.GONE
        } else {
            val adapter = object : ArrayAdapter<File>(this, R.layout.list_item_message, messages) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    // Rows are recycled through convertView, so every label and listener below is
                    // rebound on each call rather than only when a row is first inflated.
                    val view = convertView ?: layoutInflater.inflate(R.layout.list_item_message, parent, false)
                    val file = getItem(position)!!

                    val title = view.findViewById<TextView>(R.id.messageTitle)
                    val date = view.findViewById<TextView>(R.id.messageDate)
                    val playButton = view.findViewById<Button>(R.id.playButton)
                    val deleteButton = view.findViewById<Button>(R.id.deleteButton)

                    val fileName = file.nameWithoutExtension
                    // Formats the modification time as day.month.year hours:minutes using the
                    // device's default locale.
                    val formattedDate = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
                        .format(file.lastModified())

                    title.text = fileName
                    date.text = formattedDate

                    // Set up play button
                    playButton.setOnClickListener {
                        // If already playing this file, stop
                        if (file == currentlyPlayingFile && mediaPlayer?.isPlaying == true) {
                            stopPlayback()
                        } else {
                            startPlayback(file, playButton)
                        }
                    }

                    // Set up delete button
                    deleteButton.setOnClickListener {
                        // Deletion asks for confirmation first. After a successful delete,
                        // playback is stopped and the list is rebuilt, so the removed file
                        // disappears and no button keeps its stop styling.
                        val builder = AlertDialog.Builder(this@MessageListActivity)
                        builder.setTitle(getString(R.string.approve_delete_title))
                        builder.setMessage(getString(R.string.approve_delete_text, fileName))
                        builder.setPositiveButton(getString(R.string.button_yes)) { _, _ ->
                            if (file.delete()) {
                                Toast.makeText(this@MessageListActivity,
                                    getString(R.string.toast_deleted), Toast.LENGTH_SHORT).show()
                                
                                // Stop any playback before the list is rebuilt
                                stopPlayback()
                                
                                loadMessages() // Refresh the list
                            } else {
                                Toast.makeText(this@MessageListActivity,
                                    getString(R.string.toast_deletion_failed), Toast.LENGTH_SHORT).show()
                            }
                        }
                        builder.setNegativeButton(getString(R.string.button_cancel), null)
                        builder.show()
                    }

                    // Reset button states if not playing
                    if (file != currentlyPlayingFile) {
                        playButton.text = getString(R.string.button_play)
                        playButton.setBackgroundResource(R.drawable.bg_button_round_dark)
                        playButton.setTextColor(Color.parseColor("#fff7eb"))
                    }

                    return view
                }
            }
            listView.adapter = adapter
        }
    }

    internal fun startPlayback(file: File, button: Button) {
        stopPlayback()  // Stop any existing playback

        // prepare() loads the file synchronously. If setDataSource or prepare throws, the player
        // is released and the return leaves startPlayback itself, so mediaPlayer stays null after
        // the earlier stopPlayback and the button is not changed.
        mediaPlayer = MediaPlayer().apply {
            try {
                setDataSource(file.absolutePath)
                prepare()
            } catch (e: Exception) {
                release()
                Toast.makeText(this@MessageListActivity, getString(R.string.error_play_failed), Toast.LENGTH_LONG).show()
                return
            }
            start()
            // When the recording ends, the playback state is cleared and the adapter rebuilt so
            // the finished row shows play again.
            setOnCompletionListener {
                stopPlayback()
                loadMessages() // Refresh the list to update button states
            }
        }

        // Recorded only after playback has started, so stopPlayback can later reset exactly this
        // button.
        currentlyPlayingButton = button
        currentlyPlayingFile = file

        // Update button appearance
        button.text = getString(R.string.button_stop)
        button.setBackgroundResource(R.drawable.bg_button_round_red)
        button.setTextColor(Color.parseColor("#9c1a1a"))
        Toast.makeText(this, getString(R.string.toast_playing, file.name), Toast.LENGTH_SHORT).show()
    }

    /**
     * Leaves the player alone when none exists, so it can be called before new playback, after a
     * delete and in onDestroy; it then restores the saved button to its play look and clears the
     * tracking fields.
     */
    internal fun stopPlayback() {
        mediaPlayer?.apply {
            stop()
            release()
        }
        mediaPlayer = null

        // Reset current button if exists
        currentlyPlayingButton?.apply {
            text = getString(R.string.button_play)
            setBackgroundResource(R.drawable.bg_button_round_dark)
            setTextColor(Color.parseColor("#fff7eb"))
        }
        currentlyPlayingButton = null
        currentlyPlayingFile = null
    }

    override fun onDestroy() {
        // Releases the player so audio does not keep playing after the activity is gone.
        stopPlayback()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressedDispatcher.onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
