package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import flipboard.model.FeedItem

class PostItemLegacyView(context: Context) : PostItemPhone(context) {
    fun setMustFullBleed(mustFullBleed: Boolean) {
        fillsArea = mustFullBleed
        setIsFullBleed(mustFullBleed)
    }

    fun setOneUp(oneUp: Boolean) {
        onlyItem = oneUp
        setLargeTitle(oneUp)
    }
}

/**
 * A post of a numbered section: its title starts with its number.
 */
class PostItemEnumeratedView(context: Context, attrs: AttributeSet?) : PostItemPhone(context, attrs) {
    private var number = 0

    fun setNumber(number: Int) {
        this.number = number
    }

    override fun show(item: FeedItem?) {
        super.show(item)
        item?.title?.let { setTextOrGone(titleView, "$number. $it") }
    }
}

/**
 * The tablet post view. A gallery post shows its photo count; the item's topic tag leads the
 * attribution. Unless it may full-bleed, its content stays below the page header.
 */
class PostItemView(context: Context) : BaseItemView(context) {
    private var canFullBleed = false
    private var isGalleryPost = false
    private var canShowTopicTag = false

    fun setCanFullBleed(canFullBleed: Boolean) {
        this.canFullBleed = canFullBleed
    }

    fun setMustFullBleed(mustFullBleed: Boolean) {
        setIsFullBleed(mustFullBleed)
    }

    fun setIsGalleryPost(isGalleryPost: Boolean) {
        this.isGalleryPost = isGalleryPost
    }

    fun setCanShowTopicTag(canShowTopicTag: Boolean) {
        this.canShowTopicTag = canShowTopicTag
    }

    override fun show(item: FeedItem?) {
        super.show(item)
        if (item != null && isGalleryPost) {
            setTextOrGone(badgeView, context.getString(flipboard.app.R.string.item_gallery_count, item.imageCount))
        }
        if (canShowTopicTag) {
            setTextOrGone(attributionView, listOfNotNull(item?.topicName, item?.authorDisplayName ?: item?.sourceDomain).joinToString(" · "))
        }
    }

    override fun setTopOffset(offset: Int) {
        if (!canFullBleed) {
            super.setTopOffset(offset)
        }
    }
}
