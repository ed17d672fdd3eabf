package util

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import androidx.core.widget.ImageViewCompat
import com.google.android.material.snackbar.Snackbar
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import java.util.Locale

object NumberFormats {
    /** A count as people read it: 999, 1.2K, 15K, 3.4M. */
    fun formatCount(count: Int): String = when {
        count < 1_000 -> count.toString()
        count < 10_000 -> String.format(Locale.US, "%.1fK", count / 1_000.0).replace(".0K", "K")
        count < 1_000_000 -> "${count / 1_000}K"
        else -> String.format(Locale.US, "%.1fM", count / 1_000_000.0).replace(".0M", "M")
    }
}

object AccountUtils {
    /** Whether the user has no Flipboard account yet and must log in first. */
    fun requiresLogin(): Boolean = FlipboardManager.instance.user.isAnonymous()
}

object SnackbarUtils {
    /** A snackbar telling [descriptionRes], with [actionRes] as its action. */
    fun showActionSnackbar(view: View, activity: FlipboardActivity, actionRes: Int, descriptionRes: Int, onAction: (View) -> Unit): Snackbar =
        Snackbar.make(view, activity.getString(descriptionRes), Snackbar.LENGTH_LONG)
            .setAction(actionRes, onAction)
            .also { it.show() }
}

/** White icons on inverted (dark) backgrounds, the theme's icon colour otherwise. */
fun applyInvertedTint(imageView: ImageView, inverted: Boolean, keepColors: Boolean) {
    ImageViewCompat.setImageTintList(imageView, if (inverted && !keepColors) ColorStateList.valueOf(Color.WHITE) else null)
}
