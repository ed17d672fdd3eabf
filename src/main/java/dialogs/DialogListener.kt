package dialogs

import androidx.fragment.app.DialogFragment

/** Callback of an [AlertDialogFragment]'s positive button. */
open class DialogListener {
    open fun onPositiveButtonClicked(dialog: DialogFragment) = Unit
}
