/*
 * Plays one recorded audio file whose path comes from the launching intent, shows its title and
 * its file's last-modified date and time, and lets the user pause, resume, seek, close or delete
 * the file. onCreate checks the file, binds the views, wires the listeners and calls
 * startPlayback. startPlayback swaps in a freshly prepared MediaPlayer and starts updateRunnable,
 * which refreshes the remaining time and seek bar on the main handler. The completion listener
 * sets isFinished, so the next play tap builds a new player. stopPlayback must run before the
 * screen goes away so that pending callbacks are cancelled and the player is released.
 */
package com.zendalor.app

import android.graphics.Color
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import java.io.File
import java.util.Calendar
import java.util.concurrent.TimeUnit

class PlaybackActivity : AppCompatActivity() {

    /**
     * Null before the first successful prepare, after a failed one and after stopPlayback; every
     * listener uses safe calls, so taps in that state do nothing.
     */
    private var player: MediaPlayer? = null
    private var path: String? = null
    private var title = "Echo"
    /**
     * Read by updateRunnable to decide whether to keep rescheduling itself.
     */
    private var isPaused = false
    /**
     * Set only by the completion listener and cleared by startPlayback; while true, a play tap
     * rebuilds the player instead of calling start.
     */
    private var isFinished = false

    private lateinit var playPauseButton: Button
    private lateinit var closeButton: Button
    private lateinit var deleteButton: Button
    private lateinit var seekBar: SeekBar
    /**
     * Bound to the main looper so updateRunnable can touch views directly.
     */
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var playbackTitle: TextView
    private lateinit var timerText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_playback)

        // API 30 and up uses the insets controller and older versions use the legacy flag; both
        // branches set the same status bar color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
            window.statusBarColor = Color.parseColor("#ffefd6")
        } else {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.statusBarColor = Color.parseColor("#ffefd6")
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setTitleTextAppearance(this, R.style.ToolbarTitleText)


        path = intent.getStringExtra("audio_path")
        title = intent.getStringExtra("echo_title") ?: "Echo"

        // A missing extra or file ends the screen before any lateinit view is assigned, so the
        // return must stay; onDestroy still runs, but stopPlayback touches only the handler and
        // the nullable player.
        if (path == null || !File(path!!).exists()) {
            Toast.makeText(this, getString(R.string.error_audio_file_missing), Toast.LENGTH_LONG).show()
            finish()
            return
        }

        playbackTitle = findViewById(R.id.playbackTitle)
        timerText = findViewById(R.id.timerText)
        playPauseButton = findViewById(R.id.playPauseButton)
        closeButton = findViewById(R.id.closeButton)
        deleteButton = findViewById(R.id.deleteButton)
        seekBar = findViewById(R.id.playbackSeekBar)

        playbackTitle.text = getString(R.string.label_title, title)

        val monthView = findViewById<TextView>(R.id.calendarMonth)
        val dayView = findViewById<TextView>(R.id.calendarDay)
        val timeView = findViewById<TextView>(R.id.calendarTime)

        val fileTime = File(path!!).lastModified()
        val calendar = Calendar.getInstance().apply { timeInMillis = fileTime }



        val monthNames = arrayOf(
            getString(R.string.month_january),
            getString(R.string.month_february),
            getString(R.string.month_march),
            getString(R.string.month_april),
            getString(R.string.month_may),
            getString(R.string.month_june),
            getString(R.string.month_july),
            getString(R.string.month_august),
            getString(R.string.month_september),
            getString(R.string.month_october),
            getString(R.string.month_november),
            getString(R.string.month_december)
        )

        val day = calendar.get(Calendar.DAY_OF_MONTH)
        // Calendar.MONTH is zero-based, so March yields 2 and picks monthNames[2].
        val month = monthNames[calendar.get(Calendar.MONTH)]
        val year = calendar.get(Calendar.YEAR)
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)

        dayView.text = day.toString()
        monthView.text = "$month $year"
        // Pads both fields, so 9:05 becomes "09:05".
        timeView.text = String.format("%02d:%02d", hour, minute)

        // Finished rebuilds the player, playing pauses, and anything else resumes; resuming must
        // call startTimer because the update loop stops rescheduling once playback is not running.
        playPauseButton.setOnClickListener {
            player?.let {
                if (isFinished) {
                    startPlayback()
                    return@setOnClickListener
                }
                if (it.isPlaying) {
                    it.pause()
                    isPaused = true
                    playPauseButton.text = "▶"
                } else {
                    it.start()
                    isPaused = false
                    playPauseButton.text = "||"
                    startTimer()
                }
            }
        }

        closeButton.setOnClickListener {
            stopPlayback()
            finish()
        }

        // The player is stopped and released before the file is deleted.
        deleteButton.setOnClickListener {
            stopPlayback()
            File(path!!).delete()
            Toast.makeText(this, getString(R.string.toast_deleted), Toast.LENGTH_SHORT).show()
            finish()
        }

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // updateRunnable also sets progress on every tick; without this check each tick
                // would seek to the position it just read.
                if (fromUser) {
                    player?.seekTo(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        startPlayback()
    }

    /**
     * Calling stopPlayback first releases any earlier player, so a replay after completion does
     * not leave the old one alive. prepare is synchronous and blocks the UI thread until the file
     * is ready. On any failure the outer catch shows a toast and logs, and player stays null.
     */
    private fun startPlayback() {
        try {
            stopPlayback()
            isFinished = false

            val mediaPlayer = MediaPlayer().apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build()
                )
                try {
                    setDataSource(path)
                    prepare()
                } catch (e: Exception) {
                    release()
                    throw e
                }
                start()
                setOnCompletionListener {
                    handler.removeCallbacks(updateRunnable)
                    isFinished = true
                    timerText.text = getString(R.string.label_reached_end)
                    playPauseButton.text = "▶"
                    seekBar.progress = seekBar.max
                }
            }

            player = mediaPlayer
            playPauseButton.isEnabled = true
            playPauseButton.text = "||"
            isPaused = false
            // Duration is in milliseconds, so progress values are positions that seekTo accepts
            // directly.
            seekBar.max = mediaPlayer.duration
            startTimer()

        } catch (e: Exception) {
            Toast.makeText(this, getString(R.string.error_play_failed), Toast.LENGTH_LONG).show()
            Log.e("ZendaLor", "Chyba při přehrávání: ${e.message}", e)
        }
    }

    private fun startTimer() {
        // Removing first keeps only one update chain queued, even when startTimer is called while
        // a chain is already pending.
        handler.removeCallbacks(updateRunnable)
        handler.post(updateRunnable)
    }

    // Updates the remaining time and seek bar every 500 ms while playing
    private val updateRunnable = object : Runnable {
        // Example: duration 65000 and position 5000 give remaining 60000, shown as "01:00". The
        // runnable reposts only while playing and not paused, so a pause or completion ends the
        // loop.
        override fun run() {
            player?.let {
                val currentPos = it.currentPosition
                val remaining = it.duration - currentPos
                timerText.text = getString(R.string.label_time_playing, formatTime(remaining))
                seekBar.progress = currentPos

                if (it.isPlaying && !isPaused) {
                    handler.postDelayed(this, 500)
                }
            }
        }
    }

    private fun stopPlayback() {
        handler.removeCallbacks(updateRunnable)
        player?.stop()
        player?.release()
        player = null
    }

    /**
     * Example: 125000 ms gives sec 125 and min 2, so "02:05". Minutes are not wrapped, so 3600000
     * ms shows "60:00".
     */
    private fun formatTime(ms: Int): String {
        val sec = TimeUnit.MILLISECONDS.toSeconds(ms.toLong())
        val min = TimeUnit.MILLISECONDS.toMinutes(ms.toLong())

        return "%02d:%02d".format(min, sec % 60)
    }

    override fun onDestroy() {
        // Cancels queued updates so none runs against views after the activity is destroyed.
        stopPlayback()
        super.onDestroy()
    }
}
