/*
 * A sealed view holder whose one subtype pairs an item view with a FeedItem.
 */
package flipboard.gui.section

import android.view.View
import flipboard.model.FeedItem

sealed class ItemViewHolder(val itemView: View) {
    class FeedItemViewHolder(val item: FeedItem, itemView: View) : ItemViewHolder(itemView)
}
