package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import extensions.getColorCompat
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.Section

/** The line above an item's actions telling who flipped or posted it. */
class ItemActionBarAttribution(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    fun setInverted(inverted: Boolean) {
        setTextColor(context.getColorCompat(if (inverted) R.color.caption_text_inverted else R.color.attribution_text))
    }

    /** Shows who flipped the item and returns the item that holds the flip's caption. */
    fun bindAttribution(section: Section, item: FeedItem): FeedItem? {
        val attribution = item.flipAttributionItem ?: item.captionItem
        text = attribution?.authorDisplayName?.let { context.getString(R.string.flipped_by_format, it) }
        return attribution
    }

    /** Shows who posted the status and returns the item that holds its text. */
    fun bindStatusAttribution(section: Section, item: FeedItem): FeedItem? {
        val original = item.findOriginal()
        text = original.authorDisplayName
        return original
    }
}
