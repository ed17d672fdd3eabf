/*
 * Maps any error to 0, so the stream emits failure.
 */
package flipboard.gui.section

import io.reactivex.functions.Function

class ReturnZeroFunction : Function<Throwable, Int> {
    override fun apply(it: Throwable): Int {
        return 0
    }
}
