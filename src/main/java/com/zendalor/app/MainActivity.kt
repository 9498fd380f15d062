/*
 * Records a spoken message from the microphone, plays it back, and schedules an exact alarm that
 * hands the audio path and title to ReminderReceiver at a chosen date and time. On creation it
 * applies the language stored in shared preferences and sends the user to GenderSelectionActivity
 * while no gender is stored; otherwise it builds the screen and wires the buttons. The click
 * handlers share mutable fields: a non-null mediaRecorder means a recording is running,
 * outputFilePath names the latest recording, and selectedCalendar holds the chosen time.
 * Scheduling needs both a time and a non-empty file, and resetUI clears them afterwards. Choosing
 * a language stores a code and restarts the activity so the new locale takes effect.
 */
package com.zendalor.app

import android.Manifest
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowInsetsController
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {

    private lateinit var titleInput: EditText
    private lateinit var recordButton: Button
    private lateinit var confirmButton: Button
    private lateinit var playButton: Button
    private lateinit var dateTimeButton: Button
    private lateinit var infoText: TextView

    /**
     * Non-null only between a successful startRecording and stopRecording; the record button's
     * handler reads this to decide between starting and stopping.
     */
    private var mediaRecorder: MediaRecorder? = null
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Empty until the first recording and again after resetUI. startRecording sets it before
     * creating the recorder, so it names the file even when the recorder fails to start.
     */
    private var outputFilePath: String = ""
    /**
     * Stays null until both the date and the time dialog have been confirmed; scheduleReminder
     * refuses to run without it.
     */
    private var selectedCalendar: Calendar? = null

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_my_messages -> {
                startActivity(Intent(this, MessageListActivity::class.java))
                true
            }
            // Removing the stored gender makes onCreate route to gender selection on later
            // launches; finish() closes this screen so Back does not return to it.
            R.id.menu_reset_gender -> {
                val prefs = getSharedPreferences("ZendaLorPrefs", android.content.Context.MODE_PRIVATE)
                prefs.edit().remove("gender").apply()
                startActivity(Intent(this, GenderSelectionActivity::class.java))
                finish()
                true
            }
            R.id.menu_change_language -> {
                showLanguageDialog()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Shows the flag of the stored language as the language item's icon, with the English flag for
     * no stored value or an unknown code. "pt" and "pt-BR" are separate keys and get different
     * flags.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val prefs = getSharedPreferences("ZendaLorPrefs", android.content.Context.MODE_PRIVATE)
        val lang = prefs.getString("language", "en")
        val flagRes = when (lang) {
            "en" -> R.drawable.ic_flag_en
            "cs" -> R.drawable.ic_flag_cs
            "ar" -> R.drawable.ic_flag_ar
            "da" -> R.drawable.ic_flag_da
            "es" -> R.drawable.ic_flag_es
            "fr" -> R.drawable.ic_flag_fr
            "he" -> R.drawable.ic_flag_he
            "ht" -> R.drawable.ic_flag_ht
            "it" -> R.drawable.ic_flag_it
            "ja" -> R.drawable.ic_flag_ja
            "ko" -> R.drawable.ic_flag_ko
            "my" -> R.drawable.ic_flag_my
            "pt" -> R.drawable.ic_flag_pt
            "pt-BR" -> R.drawable.ic_flag_ptbr
            "ru" -> R.drawable.ic_flag_ru
            "sk" -> R.drawable.ic_flag_sk
            "sv" -> R.drawable.ic_flag_sv
            "uk" -> R.drawable.ic_flag_uk
            "zh" -> R.drawable.ic_flag_zh
            else -> R.drawable.ic_flag_en
        }
        // The ?. call leaves the menu unchanged if it has no language item.
        menu.findItem(R.id.menu_change_language)?.icon = ContextCompat.getDrawable(this, flagRes)
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Any exception during setup is logged and shown as a toast instead of ending the
        // activity, so the screen keeps whatever setup finished before the failure.
        try {
            super.onCreate(savedInstanceState)
            
            val prefs = getSharedPreferences("ZendaLorPrefs", MODE_PRIVATE)
            // A null value means no language has been chosen yet, and the device locale stays in
            // effect.
            val lang = prefs.getString("language", null)
            if (lang != null) {
                // "pt-BR" is split into language and country, because the one-argument constructor
                // would take the whole string as a language code.
                val locale = if (lang == "pt-BR") Locale("pt", "BR") else Locale(lang)
                Locale.setDefault(locale)
                val config = resources.configuration
                config.setLocale(locale)
                config.setLayoutDirection(locale)
                // Runs before setContentView so the layout inflates with the chosen strings and
                // text direction, such as right-to-left for "ar" and "he".
                @Suppress("DEPRECATION")
                resources.updateConfiguration(config, resources.displayMetrics)
            }

            val gender = prefs.getString("gender", null)
            // Returning before setContentView means none of the views below exist on this path, so
            // no field that reads them may run.
            if (gender == null) {
                startActivity(Intent(this, GenderSelectionActivity::class.java))
                finish()
                return
            }
            setContentView(R.layout.activity_main)
            
            val illustration: ImageView = findViewById(R.id.illustration)
            // Any stored value other than "female" gets the default illustration.
            if (gender == "female") {
                illustration.setImageResource(R.drawable.intro_girl_illustration)
            } else {
                illustration.setImageResource(R.drawable.intro_illustration)
            }
            
            // Dark status bar icons over a light bar colour, set through insetsController on
            // Android 11 and later and through the older flag below that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.insetsController?.setSystemBarsAppearance(
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                )
                window.statusBarColor = Color.parseColor("#ffefd6")
            } else {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                @Suppress("DEPRECATION")
                window.statusBarColor = Color.parseColor("#ffefd6")
            }

            // RECORD_AUDIO is always in the list, so the request is made on every creation.
            // POST_NOTIFICATIONS joins it only on Android 13 and later, and only while it is not
            // granted.
            val permissionsList = mutableListOf<String>()
            permissionsList.add(Manifest.permission.RECORD_AUDIO)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    permissionsList.add(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
            if (permissionsList.isNotEmpty()) {
                ActivityCompat.requestPermissions(this, permissionsList.toTypedArray(), 0)
            }

            val toolbar: Toolbar = findViewById(R.id.toolbar)
            setSupportActionBar(toolbar)
            // Nastavení fontu pro titulek toolbaru
            toolbar.setTitleTextAppearance(this, R.style.ToolbarTitleText)

            titleInput = findViewById(R.id.titleInput)
            recordButton = findViewById(R.id.recordButton)
            confirmButton = findViewById(R.id.confirmButton)
            playButton = findViewById(R.id.playButton)
            dateTimeButton = findViewById(R.id.dateTimeButton)
            infoText = findViewById(R.id.infoText)

            // Both stay hidden until a recording has been stopped, and the record handler shows
            // them then.
            confirmButton.visibility = Button.GONE
            playButton.visibility = Button.GONE

            // Notification channels exist only from Android 8. Creating a channel again with the
            // same id keeps the existing channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel()
            }

            dateTimeButton.setOnClickListener { pickDateTime() }

            recordButton.setOnClickListener {
                if (mediaRecorder == null) {
                    // Each new take gets a new timestamped name, so deleting the previous file
                    // keeps repeated re-recording down to one file on disk.
                    if (outputFilePath.isNotEmpty()) {
                        val oldFile = File(outputFilePath)
                        if (oldFile.exists()) {
                            oldFile.delete()
                            Log.d("ZendaLor", "Předchozí soubor smazán: ${oldFile.absolutePath}")
                        }
                    }
                    startRecording()
                    // startRecording leaves mediaRecorder null when it fails, and returning here
                    // keeps the button in its start state.
                    if (mediaRecorder == null) return@setOnClickListener
                    recordButton.setBackgroundResource(R.drawable.button_red)
                    recordButton.text = getString(R.string.record_button_stop)
                    recordButton.setTextAppearance(R.style.PrimaryButton)
                    confirmButton.visibility = Button.GONE
                    playButton.visibility = Button.GONE
                } else {
                    // After a take, playing and confirming become possible and the record button
                    // turns into a "repeat" action.
                    stopRecording()
                    recordButton.text = getString(R.string.record_button_repeat)
                    recordButton.setTextAppearance(R.style.SecondaryButton)
                    recordButton.setBackgroundResource(R.drawable.button_secondary_bg)
                    confirmButton.visibility = Button.VISIBLE
                    playButton.visibility = Button.VISIBLE
                }
            }

            playButton.setOnClickListener {
                // A playing player is stopped and released. Otherwise any finished player is
                // released and a fresh one is built from outputFilePath.
                if (mediaPlayer?.isPlaying == true) {
                    mediaPlayer?.stop()
                    mediaPlayer?.release()
                    mediaPlayer = null
                    playButton.text = getString(R.string.button_listen)
                    playButton.setBackgroundResource(R.drawable.button_secondary_bg)
                    playButton.setTextAppearance(R.style.SecondaryButton)
                } else {
                    mediaPlayer?.release()
                    mediaPlayer = MediaPlayer().apply {
                        try {
                            setDataSource(outputFilePath)
                            prepare()
                        } catch (e: Exception) {
                            release()
                            mediaPlayer = null
                            Toast.makeText(this@MainActivity, getString(R.string.error_play_failed), Toast.LENGTH_LONG).show()
                            return@setOnClickListener
                        }
                        start()
                    }
                    playButton.text = getString(R.string.button_stop)
                    playButton.setBackgroundResource(R.drawable.button_red)
                    playButton.setTextAppearance(R.style.PrimaryButton)
                    // Completion only resets the label and keeps the player object; the next tap
                    // reaches the else branch, since isPlaying is false, and releases it there.
                    mediaPlayer?.setOnCompletionListener {
                        playButton.text = getString(R.string.button_listen)
                        playButton.setBackgroundResource(R.drawable.button_secondary_bg)
                        playButton.setTextAppearance(R.style.SecondaryButton)
                    }
                }
            }

            confirmButton.setOnClickListener {
                // Schedules with the current title, time and recording, then returns the screen to
                // its start state for the next message.
                scheduleReminder()
                resetUI()
            }
        } catch (e: Exception) {
            // Logs the full stack trace together with the message.
            Log.e("ZendaLor", "Chyba v MainActivity: ${e.message}", e)
            Toast.makeText(this, getString(R.string.error_init, e.message), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * languages and codes are parallel arrays, and the tapped index picks the code, so both must
     * keep the same order and length. A new language also needs a flag entry in
     * onPrepareOptionsMenu.
     */
    private fun showLanguageDialog() {
        val languages = arrayOf("English", "Čeština", "العربية", "Dansk", "Español", "Français", "עברית", "Kreyòl Ayisyen", "Italiano", "日本語", "한국어", "မြန်မာစာ", "Português", "Português (BR)", "Русский", "Slovenčina", "Svenska", "Українська", "中文")
        val codes = arrayOf("en", "cs", "ar", "da", "es", "fr", "he", "ht", "it", "ja", "ko", "my", "pt", "pt-BR", "ru", "sk", "sv", "uk", "zh")
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.menu_change_language))
            .setItems(languages) { _, which ->
                setLocale(if (codes[which] == "pt-BR") Locale("pt", "BR") else Locale(codes[which]))
            }
            .show()
    }

    private fun setLocale(locale: Locale) {
        Locale.setDefault(locale)
        val config = resources.configuration
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        @Suppress("DEPRECATION")
        resources.updateConfiguration(config, resources.displayMetrics)
        
        val prefs = getSharedPreferences("ZendaLorPrefs", MODE_PRIVATE)
        // Maps the locale back to the stored code: "pt" with country "BR" becomes "pt-BR". Java
        // can report Hebrew as the old code "iw", which is stored as "he" to match the menu's flag
        // key.
        val langCode = if (locale.language == "pt" && locale.country == "BR") "pt-BR" 
                      else if (locale.language == "iw" || locale.language == "he") "he"
                      else locale.language
        prefs.edit().putString("language", langCode).apply()
        
        // NEW_TASK with CLEAR_TASK discards the current back stack and starts a fresh
        // MainActivity, whose onCreate applies the stored language before inflating.
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent, android.app.ActivityOptions.makeCustomAnimation(this, R.anim.fade_in, R.anim.fade_out).toBundle())
        finish()
    }

    /**
     * The time dialog opens only from the date dialog's callback, so cancelling either leaves
     * selectedCalendar unchanged. DatePicker months are zero-based like Calendar.MONTH. Seconds
     * are zeroed, while milliseconds carry over from the moment the time is confirmed.
     */
    private fun pickDateTime() {
        val now = Calendar.getInstance()
        DatePickerDialog(this, { _, y, m, d ->
            TimePickerDialog(this, { _, hr, min ->
                selectedCalendar = Calendar.getInstance().apply {
                    set(Calendar.YEAR, y)
                    set(Calendar.MONTH, m)
                    set(Calendar.DAY_OF_MONTH, d)
                    set(Calendar.HOUR_OF_DAY, hr)
                    set(Calendar.MINUTE, min)
                    set(Calendar.SECOND, 0)
                }
                // The label uses a 24-hour day.month.year format that matches the 24-hour time
                // picker.
                val fmt = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
                val dateStr = fmt.format(selectedCalendar!!.time)
                infoText.text = getString(R.string.label_notification, dateStr)
            }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true).show()
        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun startRecording() {
        // A blank title falls back to "echo", and characters that a file name cannot hold become
        // "_". The file name is the title, an underscore, a yyyyMMdd_HHmmss stamp and ".3gp".
        val safeTitle = titleInput.text.toString().ifBlank { "echo" }.replace(Regex("[\\\\/:*?\"<>|]"), "_")
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val fileName = "${safeTitle}_$timeStamp.3gp"
        // The app's own external Music directory, which Android removes together with the app.
        val dir = getExternalFilesDir(Environment.DIRECTORY_MUSIC)
        val file = File(dir, fileName)
        outputFilePath = file.absolutePath
        Log.d("ZendaLor", "Start recording to: $outputFilePath")
        try {
            // MediaRecorder needs its source set before the output format, and the encoder after
            // the format, all before prepare().
            mediaRecorder = MediaRecorder().apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
                setOutputFile(outputFilePath)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                try {
                    prepare()
                    start()
                } catch (e: Exception) {
                    release()
                    throw e
                }
            }
            Log.d("ZendaLor", "Recording started")
        } catch (e: Exception) {
            Log.e("ZendaLor", "Chyba při nahrávání: ${e.message}")
            Toast.makeText(this, getString(R.string.error_recording, e.message), Toast.LENGTH_LONG).show()
            // Keeps null meaning "not recording", which the record button's handler depends on.
            mediaRecorder = null
        }
    }

    /**
     * stop() throws if almost no audio was captured. The catch still releases the recorder and
     * clears the field, so the next tap starts a new recording.
     */
    private fun stopRecording() {
        Log.d("ZendaLor", "Stopping recording...")
        try {
            mediaRecorder?.apply { 
                stop()
                release()
            }
            mediaRecorder = null
            val savedFile = File(outputFilePath)
            // The logged byte count shows whether any audio reached the file.
            Log.d("ZendaLor", "Záznam uložen: ${savedFile.absolutePath} (${savedFile.length()} bajtů)")
        } catch (e: Exception) {
            Log.e("ZendaLor", "Chyba při ukončení nahrávání: ${e.message}")
            Toast.makeText(this, getString(R.string.error_stopping, e.message), Toast.LENGTH_LONG).show()
            mediaRecorder?.release()
            mediaRecorder = null
        }
    }

    override fun onDestroy() {
        // Frees the microphone and the player when the screen goes away, for example on rotation.
        mediaRecorder?.release()
        mediaPlayer?.release()
        super.onDestroy()
    }

    private fun scheduleReminder() {
        // From Android 12, exact alarms need user permission. Without it the app settings screen
        // opens and nothing is scheduled on this tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val alarmMgr = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            if (!alarmMgr.canScheduleExactAlarms()) {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = android.net.Uri.parse("package:$packageName")
                }
                startActivity(intent)
                Toast.makeText(this, getString(R.string.permission_exact_alarm_needed), Toast.LENGTH_LONG).show()
                return
            }
        }

        // A local copy lets the null check smart-cast for the setExact call below.
        val calendar = selectedCalendar
        if (calendar == null) {
            Toast.makeText(this, getString(R.string.error_pick_datetime_first), Toast.LENGTH_SHORT).show()
            return
        }

        val audioFile = File(outputFilePath)
        // A missing or zero-byte file is refused, for example when stopping failed before any
        // audio was written.
        if (!audioFile.exists() || audioFile.length() == 0L) {
            Toast.makeText(this, getString(R.string.error_audio_file_missing), Toast.LENGTH_LONG).show()
            return
        }

        val title = titleInput.text.toString()
        Log.d("ZendaLor", "Notifikace: ${audioFile.absolutePath}")

        val intent = Intent(this, ReminderReceiver::class.java).apply {
            putExtra("audio_path", outputFilePath)
            putExtra("echo_title", title)
        }

        // A millisecond-based request code gives each reminder its own PendingIntent, so
        // FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier alarm. Android 12 and
        // later require the IMMUTABLE flag.
        val pendingIntent = PendingIntent.getBroadcast(this, System.currentTimeMillis().toInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device. A time that has already
        // passed makes the alarm fire at once.
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)
        Toast.makeText(this, getString(R.string.toast_scheduled), Toast.LENGTH_SHORT).show()
    }

    /**
     * The recording file is not deleted here, because a scheduled alarm still points to it by
     * path.
     */
    private fun resetUI() {
        titleInput.text.clear()
        selectedCalendar = null
        outputFilePath = ""
        infoText.text = ""
        recordButton.text = getString(R.string.record_button_start)
        recordButton.setTextAppearance(R.style.PrimaryButton)
        recordButton.setBackgroundResource(R.drawable.button_bg)
        confirmButton.visibility = Button.GONE
        playButton.visibility = Button.GONE
    }

    private fun createNotificationChannel() {
        // IMPORTANCE_HIGH lets notifications on this channel appear as heads-up alerts. The
        // user-visible description reuses the "listen" button string.
        val channel = NotificationChannel("echo_channel", "ZendaLor Notification", NotificationManager.IMPORTANCE_HIGH).apply {
            description = getString(R.string.button_listen)
        }
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }
}
