package flipboard.gui

/**
 * The text view members callers use when they only know a view shows text.
 */
interface FLTextIntf {
    fun setText(text: CharSequence?)
    fun setTextColor(color: Int)
    fun setVisibility(visibility: Int)
}
