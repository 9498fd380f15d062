// Stand-in for androidx.core.content.ContextCompat, which is not served here: both calls are
// handed on to the Context.
package androidx.core.content

import android.content.Context
import android.graphics.drawable.Drawable

object ContextCompat {
    /**
     * Needs API 23, unlike AndroidX's version.
     */
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkSelfPermission(permission)

    fun getDrawable(context: Context, id: Int): Drawable? = context.getDrawable(id)
}
