/*
 * Entries of a list, each with a position and a pinned flag. One variant carries a FeedItem and
 * the other a Section; both default to a resource position and pinned.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section

import res.Positions

sealed class ListEntry(
    val position: Int,
    val pinned: Boolean,
) {
    class FeedItemEntry(
        val item: FeedItem,
        position: Int = Positions.listEntryDefault,
        pinned: Boolean = true,
    ) : ListEntry(position, pinned) {
        /**
         * Same as the primary constructor with its default position and pinning.
         */
        constructor(item: FeedItem) : this(item, Positions.listEntryDefault, true)
    }

    class SectionEntry(
        val section: Section,
        position: Int = Positions.listEntryDefault,
        pinned: Boolean = true,
    ) : ListEntry(position, pinned)
}
