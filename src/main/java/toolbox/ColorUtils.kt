package toolbox

import android.graphics.Color
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import androidx.core.graphics.drawable.DrawableCompat

object ColorUtils {
    /** A tinted copy of the drawable, so other users of the same resource keep their colour. */
    fun tint(drawable: Drawable, @ColorInt color: Int): Drawable =
        DrawableCompat.wrap(drawable.mutate()).also { DrawableCompat.setTint(it, color) }

    /** The colour a server string such as "#ff8800" names, or transparent when it names none. */
    @ColorInt
    fun parseColor(color: String?): Int =
        color?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?: Color.TRANSPARENT
}
