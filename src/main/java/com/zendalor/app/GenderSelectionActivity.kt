/*
 * Shows two image buttons for choosing a gender, stores the choice under the "gender" key of the
 * private "ZendaLorPrefs" preferences and then opens MainActivity. onCreate styles the status bar,
 * sets up the toolbar and registers the click listeners; each click goes through saveGender, which
 * relies on prefs having been assigned earlier in onCreate.
 */
package com.zendalor.app

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsetsController
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class GenderSelectionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gender_selection)

        // Android R and later style the status bar through WindowInsetsController, while older
        // versions use the deprecated light-status-bar flag; both paths set the same fixed color
        // so dark status icons stay readable.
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

        // Initialize SharedPreferences
        prefs = getSharedPreferences("ZendaLorPrefs", MODE_PRIVATE)

        // Set up toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setTitleTextAppearance(this, R.style.ToolbarTitleText)

        // Set up gender selection buttons
        findViewById<ImageView>(R.id.btnMale).setOnClickListener {
            saveGender("male")
        }

        findViewById<ImageView>(R.id.btnFemale).setOnClickListener {
            saveGender("female")
        }
    }

    /**
     * Assigned in onCreate before either click listener is registered, so saveGender cannot run
     * while it is uninitialized.
     */
    private lateinit var prefs: SharedPreferences

    /**
     * apply() writes the value in the background without blocking, and finish() removes this
     * screen so pressing back in MainActivity does not return to the choice.
     */
    private fun saveGender(gender: String) {
        prefs.edit().putString("gender", gender).apply()

        // Start main activity
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish() // Close this activity
    }
}
