/*
 * Tints a drawable with SRC_IN: its shape keeps its alpha and takes the given color.
 */
package helpers

import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import androidx.annotation.ColorInt

object ColorFilterUtil {
    fun forColor(@ColorInt color: Int): ColorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
}
