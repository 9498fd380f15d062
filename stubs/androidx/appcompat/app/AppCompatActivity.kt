// Stand-in for androidx.appcompat.app.AppCompatActivity, which is not served here: the members
// that the app calls, handed on to the framework Activity and its ActionBar.
package androidx.appcompat.app

import android.app.ActionBar
import android.app.Activity
import androidx.activity.OnBackPressedDispatcher
import androidx.appcompat.widget.Toolbar

open class AppCompatActivity : Activity() {

    val onBackPressedDispatcher = OnBackPressedDispatcher {
        @Suppress("DEPRECATION")
        onBackPressed()
    }

    /**
     * Returns the framework ActionBar, whereas AppCompat returns its own
     * androidx.appcompat.app.ActionBar.
     */
    val supportActionBar: ActionBar?
        get() = actionBar

    fun setSupportActionBar(toolbar: Toolbar?) {
        setActionBar(toolbar)
    }
}
