package flipboard.gui.section

import android.view.View
import android.view.ViewGroup
import flipboard.gui.section.item.SectionItem
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A SectionItem wrapping the section cover ViewGroup. It does not hold any item.
 */
class SectionCoverItem(
        private val sectionCover: ViewGroup,
) : SectionItem {
    override fun getView(): View = sectionCover
    /**
     * The cover can never be dismissed, is never reported visible at any y, and binding does
     * nothing because there is no item.
     */
    override fun isDismissable() = false
    override fun isVisibleAt(y: Int): Boolean = false
    override fun bindItem(previousSection: Section?, section: Section, item: FeedItem) = Unit
    override fun getItem(): Nothing? = null
}
