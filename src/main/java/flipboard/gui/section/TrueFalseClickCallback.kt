/*
 * Adapts a two-flag callback into an action-item click handler that ignores the item and always
 * passes true, false.
 */
package flipboard.gui.section

import ui.ActionItemViewHolder as ActionItem

private class TrueFalseClickCallback(
        private val callback: (Boolean, Boolean) -> Unit
) : (ActionItem) -> Unit {
    override fun invoke(view: ActionItem) {
        callback(true, false)
    }
}
