/*
 * Robolectric tests of the first-launch path, in which MainActivity decides between forwarding to
 * GenderSelectionActivity and staying open. The decision depends on the "gender" key in the
 * "ZendaLorPrefs" preferences. Each test builds activities through setup(), which runs create,
 * start and resume. It then follows a handoff by reading the intent the finishing activity
 * started. State passes between steps only through that preferences store and the captured
 * intents.
 */
package com.zendalor.app

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.ImageView
import android.widget.Toolbar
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FirstLaunchTest {

    /**
     * The assertions only hold if the activities read and write this same preferences name in
     * private mode.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ZendaLorPrefs", Context.MODE_PRIVATE)

    @Test
    fun firstLaunchOpensTheGenderScreen() {
        // No gender is stored here, so the activity finishes during setup instead of showing its
        // own screen.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertTrue(main.isFinishing)
        // nextStartedActivity takes the newest started intent off the shadow's queue. The !!
        // requires it to be explicit, naming a component.
        assertEquals(GenderSelectionActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun choosingAGenderStoresItAndTheMainScreenShowsItsIllustration() {
        // Each pass builds a fresh gender screen, so the female and male cases cannot affect each
        // other's view state. Only the stored value is overwritten by the second pass.
        for ((button, gender, illustration) in listOf(
            Triple(R.id.btnFemale, "female", R.drawable.intro_girl_illustration),
            Triple(R.id.btnMale, "male", R.drawable.intro_illustration))) {
            val screen = Robolectric.buildActivity(GenderSelectionActivity::class.java).setup().get()
            screen.findViewById<ImageView>(button).performClick()

            assertEquals(gender, prefs.getString("gender", null))
            assertTrue(screen.isFinishing)
            val next: Intent = shadowOf(screen).nextStartedActivity
            // Building MainActivity from the captured intent starts it the way the gender screen
            // would. It then reads the gender that was just committed.
            val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
            val shown = main.findViewById<ImageView>(R.id.illustration).drawable
            // Drawables have no useful equality, so the check compares the resource id the shown
            // drawable was loaded from.
            assertEquals(illustration, shadowOf(shown).createdFromResId)
        }
    }

    @Test
    fun relaunchWithAStoredGenderShowsTheMainScreenWithTheEnglishFlag() {
        // commit() writes synchronously, so the value is present before MainActivity reads it in
        // setup.
        prefs.edit().putString("gender", "male").commit()

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs tasks posted to the main looper during setup, so any delayed toast or menu work has
        // happened before the checks.
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(main.isFinishing)
        assertNull(ShadowToast.getTextOfLatestToast())
        // The toolbar's menu must already be inflated here. With no "language" stored, the English
        // flag icon is expected.
        val flag = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_change_language).icon
        assertEquals(R.drawable.ic_flag_en, shadowOf(flag).createdFromResId)
    }
}
