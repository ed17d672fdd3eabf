package flipboard.gui.section

/**
 * Unless passed, textResId takes the same value as limit, and countDisplay is INVISIBLE_IF_ZERO.
 */
class CountLabelSpec(
        val type: CoreActionType,
        val count: Int,
        val limit: Int,
        val showZero: Boolean = false,
        val textResId: Int = limit,
        val visible: Boolean = true,
        val countDisplay: CountDisplay = CountDisplay.INVISIBLE_IF_ZERO,
        val enabled: Boolean = false
) {

    enum class CountDisplay {
        ALWAYS_GONE,
        INVISIBLE_IF_ZERO
    }
}
