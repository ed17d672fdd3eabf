package flipboard.gui.section

import flipboard.model.FeedItem

/**
 * All display flags are fixed at construction.
 */
sealed class ItemDisplayOptions(
        val showTitle: Boolean,
        val showDescription: Boolean,
        val showImage: Boolean
) {
    class FeedItemDisplayOptions @JvmOverloads constructor(
            val item: FeedItem,
            showTitle: Boolean = false,
            showDescription: Boolean = false,
            showImage: Boolean = false
    ): ItemDisplayOptions(showTitle, showDescription, showImage)
}
