/*
 * Robolectric tests of MainActivity's toolbar menu: resetting the gender, choosing a language that
 * restarts the screen in that locale, and the flag icon chosen for the stored language. @Before
 * stores a gender so the screen stays open. chooseLanguage opens the language dialog, taps a row
 * by position and returns the restart intent. @After puts back the JVM default locale captured
 * when the test instance was made, so a language chosen in one test cannot reach the next.
 */
package com.zendalor.app

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.Toolbar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MenuTest {

    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ZendaLorPrefs", Context.MODE_PRIVATE)
    /**
     * Captured at construction, before any test code changes the locale.
     */
    private val locale = Locale.getDefault()

    @Before
    fun storeGender() {
        prefs.edit().putString("gender", "male").commit()
    }

    @After
    fun restoreLocale() {
        Locale.setDefault(locale)
    }

    /**
     * A null intent builds the activity with a default launch intent. A restart intent can be
     * passed to launch the way the app would.
     */
    private fun launch(intent: Intent? = null): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return main
    }

    private fun flagOf(main: MainActivity) = shadowOf(
        main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_change_language).icon).createdFromResId

    /** Chooses the language at [position] in the menu's dialog and returns the restart intent. */
    private fun chooseLanguage(main: MainActivity, position: Int): Intent {
        // Dialog positions used here: 1 is Czech, 6 is Hebrew and 13 is Brazilian Portuguese. Any
        // change to the dialog's order moves them.
        shadowOf(main).clickMenuItem(R.id.menu_change_language)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position)
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(main).nextStartedActivity
    }

    @Test
    fun resetGenderClearsItAndOpensTheGenderScreen() {
        val main = launch()
        shadowOf(main).clickMenuItem(R.id.menu_reset_gender)

        assertNull(prefs.getString("gender", null))
        assertEquals(GenderSelectionActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
        // A fresh launch with the gender cleared must forward to the gender screen again.
        val next = launch()
        assertEquals(GenderSelectionActivity::class.java.name, shadowOf(next).nextStartedActivity.component!!.className)
    }

    @Test
    fun choosingCzechRestartsTheMainScreenInCzech() {
        val main = launch()
        val restart = chooseLanguage(main, 1)

        assertEquals("cs", prefs.getString("language", null))
        assertTrue(main.isFinishing)
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        // The flags must equal exactly NEW_TASK plus CLEAR_TASK, so any extra flag fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags)
        val czech = launch(restart)
        // Czech strings on the button and the menu show that the restarted screen loaded the Czech
        // resources.
        assertEquals("Nahrát", czech.findViewById<Button>(R.id.recordButton).text)
        assertEquals("Jazyk", czech.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_change_language).title)
        assertEquals(R.drawable.ic_flag_cs, flagOf(czech))
    }

    @Test
    fun brazilianPortugueseAndHebrewKeepTheirCodesAndDirection() {
        // The stored code keeps its region as "pt-BR", and a later launch reads it back as
        // Locale("pt", "BR").
        chooseLanguage(launch(), 13)
        assertEquals("pt-BR", prefs.getString("language", null))
        val brazil = launch()
        assertEquals(Locale("pt", "BR"), brazil.resources.configuration.locales[0])
        assertEquals(R.drawable.ic_flag_ptbr, flagOf(brazil))

        chooseLanguage(brazil, 6)
        assertEquals("he", prefs.getString("language", null))
        val hebrew = launch()
        // Hebrew also switches the configuration's layout direction to right-to-left.
        assertEquals(View.LAYOUT_DIRECTION_RTL, hebrew.resources.configuration.layoutDirection)
        assertEquals(R.drawable.ic_flag_he, flagOf(hebrew))
    }

    @Test
    fun anUnknownStoredLanguageShowsTheEnglishFlag() {
        // A code with no matching flag falls back to the English one.
        prefs.edit().putString("language", "xx").commit()

        assertEquals(R.drawable.ic_flag_en, flagOf(launch()))
    }
}
