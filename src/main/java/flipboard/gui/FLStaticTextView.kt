package flipboard.gui

import android.content.Context
import android.util.AttributeSet

/**
 * A text view for text set in code, sized with a unit as TypedValue names them.
 */
class FLStaticTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FLTextView(context, attrs) {

    fun setFontSize(unit: Int, size: Int) {
        setTextSize(unit, size.toFloat())
    }
}
