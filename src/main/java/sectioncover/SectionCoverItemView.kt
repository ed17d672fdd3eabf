package sectioncover

import android.content.Context
import flipboard.gui.section.item.BaseItemView
import flipboard.model.FeedItem

/**
 * A section cover: the cover item, titled with the section's title when it has none.
 */
class SectionCoverItemView(context: Context) : BaseItemView(context) {
    override fun show(item: FeedItem?) {
        super.show(item)
        setLargeTitle(true)
        if (item?.title.isNullOrEmpty()) {
            setTextOrGone(titleView, section?.title)
        }
    }
}
