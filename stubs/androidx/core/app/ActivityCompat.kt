// Stand-in for androidx.core.app.ActivityCompat, which is not served here: the request is handed
// on to Activity.requestPermissions.
package androidx.core.app

import android.app.Activity

object ActivityCompat {
    /**
     * Skips AndroidX's fallback below API 23.
     */
    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) {
        activity.requestPermissions(permissions, requestCode)
    }
}
