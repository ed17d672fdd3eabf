/*
 * Names resource ids for report titles, pin feedback, the topic row's labels and an unselected
 * text colour. Attrs.selectedTextColor is a theme attribute that must be resolved through the
 * theme.
 */
package resources

import flipboard.app.R

object Strings {
    const val reportCopyrightTitle = R.string.report_copyright_title
    const val reportTrademarkTitle = R.string.report_trademark_title
    const val pinItemFailed = R.string.pin_item_failed
    const val itemPinned = R.string.item_pinned_message
    const val itemUnpinned = R.string.item_unpinned_message
    const val topicRowLabel = R.string.less_about_topic
    const val topicRowSecondaryLabel = R.string.undo_less_about_topic
}

object Colors {
    const val unselectedTextColor = R.color.unselected_text
}

object Attrs {
    const val selectedTextColor = R.attr.selectedTextColor
}
