package flipboard.util

import android.app.Activity
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

object DialogHelper {
    @JvmStatic
    fun withTitle(builder: AlertDialog.Builder, title: String): AlertDialog.Builder = builder.setTitle(title)

    /** A dialog with a title, a message and an OK button that calls [onOk] when given. */
    @JvmStatic
    fun showMessage(activity: Activity, title: String?, message: String?, onOk: DialogInterface.OnClickListener?): AlertDialog =
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onOk)
            .show()
}
