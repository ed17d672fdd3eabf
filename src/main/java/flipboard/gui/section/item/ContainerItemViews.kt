package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import flipboard.gui.section.FeedActionsHandler
import flipboard.gui.section.SectionViewAdapter
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate

/**
 * An activity on an item (a like, a flip ...): its own text above the view of the item it refers to.
 */
class ActivityItemView(context: Context, attrs: AttributeSet?) : BaseItemView(context, attrs)

/**
 * A round-up: the view of the lead story, then a row per related story.
 */
class RoundUpItemView(context: Context) : BaseItemView(context), FeedItemViewHolder {
    override fun childItem(item: FeedItem?) = item

    override fun show(item: FeedItem?) {
        titleView.visibility = GONE
        textView.visibility = GONE
        attributionView.visibility = GONE
        showChildren(item?.items.orEmpty())
    }
}

/**
 * A storyboard: its title and its stories side by side; a tap on a story opens it, and each
 * story scrolled to counts as a horizontal page change.
 */
class StoryboardItemView(context: Context) : BaseItemView(context) {
    fun setViewFlags(flags: SectionViewAdapter.ItemViewFlags) {
        setInverted(flags.inverted)
    }

    fun setListeners(onClickListener: OnClickListener, onHorizontalPageChange: () -> Unit) {
        childClickListener = onClickListener
        onChildPageChange = onHorizontalPageChange
    }
}

class StoryboardPostItemView(context: Context) : BaseItemView(context)

class CarouselCoverItemView(context: Context) : BaseItemView(context) {
    fun setHomeCarouselCover(cover: Boolean) = setLargeTitle(cover)
}

enum class DiscoModStyle { GRID, CAROUSEL }

/**
 * A discovery module: its items stacked (grid) or side by side (carousel). On a page of its own it
 * shows its image too.
 */
class DiscoModItemView(
    context: Context,
    parent: ViewGroup?,
    usageTracker: FeedActionsHandler?,
    template: SectionPageTemplate?,
    style: DiscoModStyle?,
) : BaseItemView(context) {
    private val showsImage = template?.numberOfItems == 1

    init {
        horizontalChildren = style != DiscoModStyle.GRID
        setSectionViewUsageTracker(usageTracker)
    }

    override fun show(item: FeedItem?) {
        super.show(item)
        if (!showsImage) {
            mediaView.visibility = GONE
        }
    }
}

/**
 * A list: a row per item it holds.
 */
class ListItemView(context: Context, attrs: AttributeSet?) : BaseItemView(context, attrs) {
    init {
        horizontalChildren = false
    }

    override fun show(item: FeedItem?) {
        super.show(item)
        showChildren(item?.referredByItems ?: item?.items.orEmpty())
    }
}

class RecommendedMagazinesView(context: Context) : BaseItemView(context)
