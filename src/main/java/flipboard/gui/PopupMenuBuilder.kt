/*
 * Keeps each item's action in a list whose index is the item's id and order, so the click listener
 * finds the action by id; items must be added only through addItem for ids and indexes to match.
 */
package flipboard.gui

import android.content.Context
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.widget.PopupMenu

/** A popup menu anchored to a view; each item runs its action when picked. */
class PopupMenuBuilder(context: Context, anchor: View) {
    private val popupMenu = PopupMenu(context, anchor)
    private val actions = ArrayList<() -> Unit>()

    init {
        popupMenu.setOnMenuItemClickListener { menuItem ->
            actions[menuItem.itemId]()
            true
        }
    }

    fun addItem(@StringRes title: Int, onClick: () -> Unit): PopupMenuBuilder {
        popupMenu.menu.add(0, actions.size, actions.size, title)
        actions.add(onClick)
        return this
    }

    fun show() {
        popupMenu.show()
    }
}
