package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import extensions.UiUtils
import flipboard.app.R
import flipboard.gui.section.FeedActionsHandler
import flipboard.gui.section.ItemActionBar
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * Shows an item: its image (with a badge for videos and galleries), title, excerpt, attribution
 * and a row for each child item. The item_* layouts pick the subclass and the orientation
 * (horizontal for the wide variants); views built in code stack image above text. The content
 * comes from item_content.
 */
open class BaseItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs), SectionItem {

    protected val mediaView: View
    protected val imageView: ImageView
    protected val badgeView: TextView
    protected val textColumn: LinearLayout
    protected val titleView: TextView
    protected val textView: TextView
    protected val attributionView: TextView
    private val childrenScroll: HorizontalScrollView
    private val childrenRow: LinearLayout
    private val actionBar: ItemActionBar

    private var feedItem: FeedItem? = null
    protected var section: Section? = null
    private var usageTracker: FeedActionsHandler? = null
    private var autoPlay = false
    protected var childClickListener: OnClickListener? = null
    private var childHolder: SectionItem? = null
    private var children: List<Any> = emptyList()
    private var shownChildIndex = 0
    protected var onChildPageChange: (() -> Unit)? = null

    /**
     * Children scroll side by side; otherwise they are stacked rows.
     */
    protected var horizontalChildren = true

    init {
        inflate(context, R.layout.item_content, this)
        mediaView = findViewById(R.id.item_media)
        imageView = findViewById(R.id.item_image)
        badgeView = findViewById(R.id.item_badge)
        textColumn = findViewById(R.id.item_text_column)
        titleView = findViewById(R.id.item_title)
        textView = findViewById(R.id.item_text)
        attributionView = findViewById(R.id.item_attribution)
        childrenScroll = findViewById(R.id.item_children_scroll)
        childrenRow = findViewById(R.id.item_children)
        actionBar = findViewById(R.id.item_action_bar)
        arrange(attrs != null && orientation == HORIZONTAL, false, 0)
        childrenScroll.setOnScrollChangeListener { _, scrollX, _, _, _ ->
            val childWidth = childrenRow.getChildAt(0)?.width ?: 0
            val index = if (childWidth > 0) scrollX / childWidth else 0
            if (index != shownChildIndex && index < children.size) {
                shownChildIndex = index
                val child = children[index]
                val shownSection = section
                if (child is FeedItem && shownSection != null) {
                    usageTracker?.trackVisibleItems(listOf(child), shownSection, "layout")
                }
                onChildPageChange?.invoke()
            }
        }
    }

    override fun getView(): View = this

    override fun getItem(): FeedItem? = feedItem

    override fun isDismissable() = feedItem != null

    /** An image on top runs on under the page header; content without one starts below it. */
    override fun setTopOffset(offset: Int) {
        val imageOnTop = mediaView.visibility == VISIBLE && orientation == VERTICAL && indexOfChild(mediaView) == 0
        setPadding(paddingLeft, if (imageOnTop) 0 else offset, paddingRight, paddingBottom)
    }

    override fun bindItem(previousSection: Section?, section: Section, item: FeedItem?) {
        feedItem = item
        tag = item
        this.section = section
        show(item)
        actionBar.visibility = if (item?.socialActivityId != null) VISIBLE else GONE
        if (item?.socialActivityId != null) actionBar.bind(section, item, this)
        childHolder?.bindItem(previousSection, section, childItem(item))
    }

    /**
     * The item the child view set by [setChildView] shows.
     */
    protected open fun childItem(item: FeedItem?): FeedItem? = item?.refersTo ?: item

    protected open fun show(item: FeedItem?) {
        setTextOrGone(titleView, item?.title)
        setTextOrGone(textView, item?.strippedExcerptText ?: item?.text)
        setTextOrGone(attributionView, item?.authorDisplayName ?: item?.sourceDomain)
        showImage(item)
        showChildren(item?.items.orEmpty())
    }

    protected fun showImage(item: FeedItem?) {
        val image = item?.availableImage
        mediaView.visibility = if (image == null || childHolder != null) GONE else VISIBLE
        if (image != null) {
            ImageLoader.with(context).load(image).into(imageView)
        }
        val isVideo = item != null && (item.isVideo || item.h264URL != null)
        // A view allowed to autoplay shows its video's image without the play badge.
        setTextOrGone(badgeView, if (isVideo && !autoPlay) context.getString(R.string.item_video_badge) else null)
    }

    protected fun showChildren(items: List<FeedItem>) {
        showRows(items.mapNotNull { child -> child.title?.let { it to child } })
    }

    /**
     * One row per (title, tag) pair; with a [childClickListener] a tap on a row reports the row,
     * tagged with its child.
     */
    protected fun showRows(rows: List<Pair<String, Any>>) {
        children = rows.map { it.second }
        shownChildIndex = 0
        childrenRow.removeAllViews()
        childrenRow.orientation = if (horizontalChildren) HORIZONTAL else VERTICAL
        val rowWidth = if (horizontalChildren) resources.getDimensionPixelSize(R.dimen.item_child_width) else LayoutParams.MATCH_PARENT
        val padding = resources.getDimensionPixelSize(R.dimen.item_child_padding)
        for ((title, child) in rows) {
            val row = TextView(context)
            row.text = title
            row.maxLines = 3
            row.setTextColor(ContextCompat.getColor(context, R.color.item_text))
            row.setBackgroundResource(R.color.item_placeholder_background)
            row.setPadding(padding, padding, padding, padding)
            row.tag = child
            childClickListener?.let { row.setOnClickListener(it) }
            val lp = LayoutParams(rowWidth, LayoutParams.WRAP_CONTENT)
            lp.setMargins(0, padding, padding, 0)
            childrenRow.addView(row, lp)
        }
        childrenScroll.visibility = if (rows.isEmpty()) GONE else VISIBLE
    }

    fun setSectionViewUsageTracker(tracker: FeedActionsHandler?) {
        usageTracker = tracker
    }

    fun setAllowAutoPlay(allow: Boolean) {
        autoPlay = allow
        showImage(feedItem)
    }

    /**
     * Shows [child] (the view of the item this one refers to) in place of the image.
     */
    fun setChildView(child: SectionItem) {
        childHolder?.let { removeView(it.view) }
        childHolder = child
        mediaView.visibility = GONE
        addView(child.view, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    /**
     * A full-bleed image fills its area edge to edge, cropped; otherwise it is fitted inside.
     */
    open fun setIsFullBleed(fullBleed: Boolean) {
        imageView.scaleType = if (fullBleed) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
    }

    /**
     * Inverted text sits light on a dark scrim.
     */
    fun setInverted(inverted: Boolean) {
        val textColor = ContextCompat.getColor(context, if (inverted) R.color.item_text_inverted else R.color.item_text)
        titleView.setTextColor(textColor)
        textView.setTextColor(textColor)
        attributionView.setTextColor(if (inverted) textColor else ContextCompat.getColor(context, R.color.item_text_secondary))
        if (inverted) textColumn.setBackgroundResource(R.color.item_scrim) else textColumn.background = null
        actionBar.setInverted(inverted)
    }

    /**
     * A large title for an item that has a page (or a cover) to itself.
     */
    fun setLargeTitle(large: Boolean) {
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(
            if (large) R.dimen.item_title_text_size_large else R.dimen.item_title_text_size))
        titleView.maxLines = if (large) 5 else 3
    }

    /**
     * Side by side (image width [imageWidth], or half the width when 0) or image above text.
     */
    protected fun arrange(horizontal: Boolean, imageLast: Boolean, imageWidth: Int) {
        orientation = if (horizontal) HORIZONTAL else VERTICAL
        mediaView.layoutParams = when {
            !horizontal -> LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f)
            imageWidth > 0 -> LayoutParams(imageWidth, LayoutParams.MATCH_PARENT)
            else -> LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
        }
        textColumn.layoutParams = if (horizontal) LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
            else LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        removeView(mediaView)
        addView(mediaView, if (imageLast) 1 else 0)
    }

    protected fun setTextOrGone(view: TextView, text: CharSequence?) = UiUtils.setTextOrGone(view, text)
}
