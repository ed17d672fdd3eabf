/*
 * Passes its flag as the second of two callback flags, with false as the first.
 */
package flipboard.gui.section

private class SecondFlagCallback(
        private val callback: (Boolean, Boolean) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(flag: Boolean) {
        callback(false, flag)
    }
}
