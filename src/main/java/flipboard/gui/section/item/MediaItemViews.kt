/*
 * Views for image, album, audio, video, status, notes, rate-me and section-link items, each built
 * on BaseItemView. Most add nothing to it. The phone image view's companion lets callers ask
 * whether an item's image can fill a page area, and it hands that question to the item. The audio
 * and video post views take layout options from their owner.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import flipboard.model.FeedItem

class ImageItemViewPhone(context: Context, attrs: AttributeSet?) : BaseItemView(context, attrs) {
    companion object {
        /**
         * Whether the item's image can fill an area of the given page fractions.
         */
        @JvmStatic
        fun canShowFullBleed(item: FeedItem, width: Float, height: Float): Boolean {
            // The fractions are of the screen's pixel width and height, so 1f and 0.5f ask about
            // the full width and half the height.
            return item.canShowFullBleedImage(width, height)
        }
    }
}

class ImageItemViewTablet(context: Context, attrs: AttributeSet?) : BaseItemView(context, attrs)

/**
 * Shows the album's first image and a row per titled album item.
 */
class AlbumItemView(context: Context, attrs: AttributeSet?) : BaseItemView(context, attrs)

class AudioView(context: Context, attrs: AttributeSet?) : BaseItemView(context, attrs) {
    private var showsImage = true

    /**
     * show reads the flag only after the base show has run, so a change takes effect at the next
     * show.
     */
    fun applyLayout(showImage: Boolean, isFullBleed: Boolean) {
        showsImage = showImage
        setIsFullBleed(isFullBleed)
    }

    override fun show(item: FeedItem?) {
        super.show(item)
        if (!showsImage) {
            mediaView.visibility = GONE
        }
    }
}

class VideoItemView(context: Context) : BaseItemView(context)

class CustomVideoItemView(context: Context) : BaseItemView(context)

class InlineVideoItemView(context: Context) : BaseItemView(context)

class VideoPostItemView(context: Context) : BaseItemView(context) {
    fun setHomeCarouselCover(cover: Boolean) = setLargeTitle(cover)
}

class StatusItemView(context: Context, attrs: AttributeSet?) : BaseItemView(context, attrs)

class NotesItemView(context: Context) : BaseItemView(context)

class RateMeItemView(context: Context, attrs: AttributeSet?) : BaseItemView(context, attrs)

class SectionLinkItemView(context: Context, attrs: AttributeSet?) : BaseItemView(context, attrs)
