/*
 * A View callback that ignores every view passed to it.
 */
package flipboard.gui.section

import android.view.View

internal object NoOpViewListener : (View) -> Unit {
    override fun invoke(view: View) {
        // Empty Listener
    }
}
