// Stand-in for androidx.appcompat.widget.Toolbar, which is not served here: the framework's
// android.widget.Toolbar under the androidx name, so layouts and setSupportActionBar can use it.
package androidx.appcompat.widget

import android.content.Context
import android.util.AttributeSet

/**
 * Extends the framework Toolbar; lacks AndroidX's one-argument constructor.
 */
class Toolbar(context: Context, attrs: AttributeSet?) : android.widget.Toolbar(context, attrs)
