/*
 * A chainable wrapper over AlertDialog.Builder. create sets the title, the message and whether
 * back or an outside tap dismisses the dialog; each setter returns this, and show returns the
 * shown dialog.
 */
package flipboard.gui

import android.app.Activity
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

/** An alert with a title, a message and up to two buttons. */
class SimpleDialog private constructor(private val builder: AlertDialog.Builder) {

    fun setPositiveButton(@StringRes text: Int, onClick: () -> Unit): SimpleDialog {
        builder.setPositiveButton(text) { _, _ -> onClick() }
        return this
    }

    fun setNegativeButton(@StringRes text: Int): SimpleDialog {
        // With no listener, this button only closes the dialog.
        builder.setNegativeButton(text, null)
        return this
    }

    fun show(): AlertDialog = builder.show()

    companion object {
        @JvmStatic
        @JvmOverloads
        fun create(activity: Activity, title: String?, message: CharSequence?, cancelable: Boolean = true): SimpleDialog =
            SimpleDialog(AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(cancelable))
    }
}
