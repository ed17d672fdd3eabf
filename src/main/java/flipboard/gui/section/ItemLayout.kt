/*
 * Describes how an item is placed: a primary view, up to two optional extra views, a span, and
 * leading, trailing and hidden flags. The only subtype ties this to a FeedItem.
 */
package flipboard.gui.section

import android.view.View

import flipboard.model.FeedItem

import res.Spans

sealed class ItemLayout(
    val primaryView: View,
    val secondaryView: View?,
    val tertiaryView: View?,
    val span: Int,
    val leading: Boolean,
    val trailing: Boolean,
    val hidden: Boolean,
) {
    /**
     * The anchor view becomes primaryView; span defaults to a resource value and every flag to
     * false.
     */
    class FeedItemLayout(
        val item: FeedItem,
        anchorView: View,
        secondaryView: View? = null,
        tertiaryView: View? = null,
        span: Int = Spans.itemLayoutDefault,
        leading: Boolean = false,
        trailing: Boolean = false,
        hidden: Boolean = false,
    ) : ItemLayout(
        primaryView = anchorView,
        secondaryView = secondaryView,
        tertiaryView = tertiaryView,
        span = span,
        leading = leading,
        trailing = trailing,
        hidden = hidden,
    )
}
