package utils

import flipboard.model.FeedItem
import flipboard.service.Section

/** Posts and statuses with text of their own can be copied. */
fun canCopyPost(item: FeedItem): Boolean = (item.isPost || item.isStatus) && !item.text.isNullOrEmpty()

/** The id under which the item can be edited in the section: posts and statuses, and any item of a group. */
fun editableItemId(section: Section, item: FeedItem): String? = item.id.takeIf { item.isPost || item.isStatus || section.isGroup() }
