/*
 * Shows an alert built from values kept in the fragment's arguments bundle. The setters fill the
 * bundle before showing. onCreateDialog reads it back, so title, message and buttons are rebuilt
 * when the fragment is recreated. The listener is a plain field, set through setListener, and is
 * not part of the bundle. A resource id of 0 counts as not set.
 */
package dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

/** An alert shown as a fragment: title, message and buttons are set before it is shown. */
class AlertDialogFragment : DialogFragment() {
    private var listener: DialogListener? = null

    /**
     * Creates the arguments bundle on first use so the setters work before the fragment is
     * attached.
     */
    private val args: Bundle
        get() = arguments ?: Bundle().also { arguments = it }

    fun setTitleId(@StringRes titleId: Int) = args.putInt(KEY_TITLE, titleId)

    fun setMessageId(@StringRes messageId: Int) = args.putInt(KEY_MESSAGE_ID, messageId)

    fun setMessage(message: CharSequence?) = args.putCharSequence(KEY_MESSAGE, message)

    fun setPositiveButtonId(@StringRes textId: Int) = args.putInt(KEY_POSITIVE, textId)

    fun setNegativeButtonId(@StringRes textId: Int) = args.putInt(KEY_NEGATIVE, textId)

    fun setListener(listener: DialogListener?) {
        this.listener = listener
    }

    /** Shows the dialog unless the activity is already going away. */
    fun showInActivity(activity: FragmentActivity, tag: String) {
        // Showing through a FragmentManager whose state is already saved throws, so in that case
        // and while finishing the call is silently skipped.
        if (!activity.isFinishing && !activity.supportFragmentManager.isStateSaved) {
            show(activity.supportFragmentManager, tag)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        // getInt returns 0 for a missing key, so an unset title adds no title.
        args.getInt(KEY_TITLE).takeIf { it != 0 }?.let { builder.setTitle(it) }
        val messageId = args.getInt(KEY_MESSAGE_ID)
        // A message resource id takes precedence over message text when both are set.
        if (messageId != 0) builder.setMessage(messageId) else builder.setMessage(args.getCharSequence(KEY_MESSAGE))
        args.getInt(KEY_POSITIVE).takeIf { it != 0 }?.let {
            builder.setPositiveButton(it) { _, _ -> listener?.onPositiveButtonClicked(this) }
        }
        // A negative button with a null listener just dismisses the dialog.
        args.getInt(KEY_NEGATIVE).takeIf { it != 0 }?.let { builder.setNegativeButton(it, null) }
        return builder.create()
    }

    private companion object {
        const val KEY_TITLE = "title_id"
        const val KEY_MESSAGE_ID = "message_id"
        const val KEY_MESSAGE = "message"
        const val KEY_POSITIVE = "positive_id"
        const val KEY_NEGATIVE = "negative_id"
    }
}
