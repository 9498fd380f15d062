/*
 * Follows the chain of activities from the launch intent until one stays open, then dumps that
 * screen as text and as a picture. GraphicsMode NATIVE makes draw() render real pixels into the
 * bitmap, which the PNG needs.
 */
package com.zendalor.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start, not a test: does what a launcher does under Robolectric. It launches the manifest's
 * MAIN/LAUNCHER activity, follows the screen that it opens, prints that screen and its texts, and
 * saves a picture of it as target/screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {

    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        // The manifest must declare a launcher activity. Otherwise this is null, the loop never
        // assigns screen, and reading it below throws.
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        lateinit var screen: Activity
        while (intent != null) {
            // asSubclass throws ClassCastException if the component is not an Activity.
            val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            screen = Robolectric.buildActivity(activityClass, intent).setup().get()
            // Only a finishing activity is followed. For example, with no stored gender
            // MainActivity finishes and starts the gender screen, which stays open and ends the
            // loop.
            intent = if (screen.isFinishing) shadowOf(screen).nextStartedActivity else null
        }
        val root = screen.window.decorView.rootView
        println("Showing: ${screen.javaClass.simpleName}")
        texts(root).forEach { println("  $it") }
        // createBitmap throws if the decor view was laid out with a width or height of zero.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target folder must already exist
        // or opening the stream fails. PNG is lossless, so the quality argument of 100 has no
        // effect.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: target/screen.png")
    }

    /**
     * Walks depth-first in child order. A view that is INVISIBLE or GONE prunes its whole subtree.
     * Buttons and EditTexts are TextViews, so their labels are included, and blank texts are
     * dropped.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
