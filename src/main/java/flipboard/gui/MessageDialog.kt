/*
 * Wraps an AlertDialog.Builder: create sets the title and message, the button setters add to the
 * same builder, and show builds and displays the dialog, so buttons must be set before show.
 */
package flipboard.gui

import android.content.Context
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

/** A dialog with a title, a message and up to two buttons. */
class MessageDialog private constructor(private val builder: AlertDialog.Builder) {

    fun setNegativeButton(@StringRes text: Int) {
        // A null listener means the button only dismisses the dialog.
        builder.setNegativeButton(text, null)
    }

    fun setPositiveButton(@StringRes text: Int, onClick: () -> Unit) {
        builder.setPositiveButton(text) { _, _ -> onClick() }
    }

    fun show() {
        builder.show()
    }

    companion object {
        fun create(context: Context, title: CharSequence?, message: CharSequence?): MessageDialog =
            MessageDialog(AlertDialog.Builder(context).setTitle(title).setMessage(message))
    }
}
