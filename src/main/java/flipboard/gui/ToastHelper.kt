/*
 * Shows a message as a long toast over the given activity.
 */
package flipboard.gui

import android.app.Activity
import android.widget.Toast

object ToastHelper {
    fun showError(activity: Activity, message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }
}
