// Stand-in for androidx.appcompat.app.AlertDialog, which is not served here: its Builder is the
// framework's android.app.AlertDialog.Builder.
package androidx.appcompat.app

import android.content.Context

class AlertDialog private constructor() {
    /**
     * create() here returns a framework android.app.AlertDialog. AndroidX's Builder returns
     * androidx.appcompat.app.AlertDialog.
     */
    class Builder(context: Context) : android.app.AlertDialog.Builder(context)
}
