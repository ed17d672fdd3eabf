/*
 * Adapts a two-flag callback into an action-item click handler that ignores the item and always
 * passes false, true.
 */
package flipboard.gui.section

import ui.ActionItemViewHolder as ActionItem

private class FalseTrueClickCallback(
        private val callback: (Boolean, Boolean) -> Unit
) : (ActionItem) -> Unit {
    override fun invoke(view: ActionItem) {
        callback(false, true)
    }
}
