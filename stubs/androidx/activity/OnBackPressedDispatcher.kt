// Stand-in for androidx.activity.OnBackPressedDispatcher, which is not served here: Back runs the
// activity's own Back handling.
package androidx.activity

class OnBackPressedDispatcher(private val fallback: Runnable) {
    /**
     * Back always runs the fallback here. The AndroidX dispatcher first hands Back to enabled
     * registered callbacks and has addCallback for them.
     */
    fun onBackPressed() {
        fallback.run()
    }
}
