package text

import feeditems.ContentItem
import flipboard.model.FeedItem

object ItemText {
    /** The title an item is shown under: its title without markup, else its publisher. */
    fun getTitle(item: ContentItem<FeedItem>): String? = item.feedItem.strippedTitle ?: item.feedItem.publisherDisplayName()
}
