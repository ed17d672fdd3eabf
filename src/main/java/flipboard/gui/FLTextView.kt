package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

open class FLTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs), FLTextIntf {

    /**
     * Caps text gets upper case letters with a little space between them.
     */
    fun setUseCapsSpace(useCapsSpace: Boolean) {
        isAllCaps = useCapsSpace
        letterSpacing = if (useCapsSpace) CAPS_LETTER_SPACING else 0f
    }

    private companion object {
        const val CAPS_LETTER_SPACING = 0.05f
    }
}
