package flipboard.gui.section

/**
 * Unless passed, onIconResId takes the same value as iconResId, and countDisplay is INVISIBLE_IF_ZERO.
 */
class CountLabelSpec(
        val type: CoreActionType,
        val textResId: Int,
        val iconResId: Int,
        val supportsLongClick: Boolean = false,
        val onIconResId: Int = iconResId,
        val tintWhenActive: Boolean = true,
        val countDisplay: CountDisplay = CountDisplay.INVISIBLE_IF_ZERO,
        val hasActiveState: Boolean = false
) {

    enum class CountDisplay {
        ALWAYS_GONE,
        INVISIBLE_IF_ZERO
    }
}
