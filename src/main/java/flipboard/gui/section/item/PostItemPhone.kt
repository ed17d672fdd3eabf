package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import flipboard.model.FeedItem

/**
 * The phone post view. With an image in an area wider than tall (and not filling a page or its
 * area) the image sits right of the text at [commonImageWidth]; the page may hand several such
 * posts one common width. Otherwise the image is above the text.
 */
open class PostItemPhone @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : BaseItemView(context, attrs) {

    enum class PostLayout { IMAGE_TOP, IMAGE_RIGHT, TEXT_ONLY }

    var layout = PostLayout.IMAGE_TOP
        private set

    protected var fillsArea = false
    protected var onlyItem = false
    private var imageWidthOverride = 0
    private var measuredImageWidth = 0

    /**
     * Reads the image width of the last measure; a set value is used by the following measures.
     */
    var commonImageWidth: Int
        get() = measuredImageWidth
        set(value) {
            if (value != imageWidthOverride) {
                imageWidthOverride = value
                forceLayout()
            }
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val newLayout = when {
            item?.availableImage == null -> PostLayout.TEXT_ONLY
            fillsArea || onlyItem || MeasureSpec.getSize(heightMeasureSpec) > MeasureSpec.getSize(widthMeasureSpec) -> PostLayout.IMAGE_TOP
            else -> PostLayout.IMAGE_RIGHT
        }
        if (newLayout != layout) {
            layout = newLayout
            arrange(layout == PostLayout.IMAGE_RIGHT, layout == PostLayout.IMAGE_RIGHT, 0)
        }
        if (layout == PostLayout.IMAGE_RIGHT) {
            measuredImageWidth = if (imageWidthOverride > 0) imageWidthOverride else naturalImageWidth(
                MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
            (mediaView.layoutParams as LayoutParams).apply {
                width = measuredImageWidth
                weight = 0f
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * The image at the view's height keeps its shape, within a quarter to two fifths of the width.
     */
    private fun naturalImageWidth(width: Int, height: Int): Int {
        val image = item?.availableImage
        if (image == null || image.width <= 0 || image.height <= 0) {
            return width / 3
        }
        return (height * image.width / image.height).coerceIn(width / 4, width * 2 / 5)
    }
}
