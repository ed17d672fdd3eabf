package flipboard.gui.section.item

/**
 * Marks compact item views: they open their item at index 0 as a story roundup, and the page
 * reports their items as feed item views.
 */
interface FeedItemViewHolder : SectionItem
