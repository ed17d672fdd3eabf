/*
 * Listens for commentary changes on a feed item and rebinds the action bar's commentary counts on
 * the main thread.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

class ItemActionBarObserver(private val actionBar: ItemActionBar) :
        FeedItem.CommentaryChangedObserver {

    override fun onCommentaryChanged(item: FeedItem) {
        FlipboardManager.instance.postOnMainThread { actionBar.bindCommentaryCounts(item) }
    }
}
