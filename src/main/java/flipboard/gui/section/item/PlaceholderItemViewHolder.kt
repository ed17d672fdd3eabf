package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Takes the slot of an item that is hidden or can't be shown: the inflated layout holds a
 * placeholder_message text.
 */
class PlaceholderItemViewHolder(context: Context, parent: ViewGroup?, @LayoutRes layoutId: Int) : SectionItem {
    private val root: View = LayoutInflater.from(context).inflate(layoutId, parent, false)
    private var placeholderItem: FeedItem? = null

    override fun getView(): View = root

    override fun getItem(): FeedItem? = placeholderItem

    override fun bindItem(previousSection: Section?, section: Section, item: FeedItem?) {
        placeholderItem = item
    }

    override fun isDismissable() = false
}
