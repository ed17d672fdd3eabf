/*
 * Holds three display flags for an item view. The one subtype adds a FeedItem, and @JvmOverloads
 * lets Java callers omit trailing flags, which default to false.
 */
package flipboard.gui.section

import flipboard.model.FeedItem

sealed class ItemDisplayOptions(
        val isCommentBoxVisible: Boolean,
        val showDescription: Boolean,
        val showImage: Boolean
) {
    class FeedItemDisplayOptions @JvmOverloads constructor(
            val item: FeedItem,
            isCommentBoxVisible: Boolean = false,
            showDescription: Boolean = false,
            showImage: Boolean = false
    ): ItemDisplayOptions(isCommentBoxVisible, showDescription, showImage)
}
