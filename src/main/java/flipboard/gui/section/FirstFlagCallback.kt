/*
 * Passes its flag as the first of two callback flags, with false as the second.
 */
package flipboard.gui.section

private class FirstFlagCallback(
        private val callback: (Boolean, Boolean) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(flag: Boolean) {
        callback(flag, false)
    }
}
