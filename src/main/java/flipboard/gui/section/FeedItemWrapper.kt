/*
 * Holds one FeedItem in a read-only property and adds no behavior of its own.
 */
package flipboard.gui.section

import flipboard.model.FeedItem

class FeedItemWrapper(
    val item: FeedItem,
)
