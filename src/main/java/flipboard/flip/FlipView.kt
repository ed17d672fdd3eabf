/*
 * Wraps the outer adapter in an inner PagerAdapter that places the optional header and footer
 * pages around its pages, so pager positions are outside indexes plus headerCount. One page change
 * listener does three things: it turns scroll offsets into over-flip distances, reports selected
 * adapter pages, and tracks the drag state. When a drag ends past an edge, or the pager goes idle,
 * settleOnPage moves it back within the adapter's pages. The primary page's visibility is pushed
 * to PageViewable views. Flippable pages draw through FlippingPage while flipping. Vertical mode
 * swaps touch axes and moves pages with a transformer.
 */
package flipboard.flip

import android.content.Context
import android.database.DataSetObserver
import android.graphics.Canvas
import android.os.Parcelable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import flipboard.app.flipping.FlippingContainer
import flipboard.app.flipping.FlippingPage
import pager.FlipPagerAdapter
import pages.PageViewable

/**
 * A pager of pages, flipped horizontally or vertically. A flip is a page change. An optional header
 * page before the first page and footer page after the last one can be pulled into view
 * ("over-flipped"): their listeners hear how far, and the pager returns to the edge page on release.
 * Page indexes seen from outside are those of the [FlipPagerAdapter].
 */
class FlipView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs), FlippingContainer {

    enum class Orientation { HORIZONTAL, VERTICAL }

    /**
     * The order matches ViewPager's scroll-state constants 0, 1 and 2 (idle, dragging, settling),
     * which onPageScrollStateChanged uses as indexes into this enum.
     */
    enum class State { IDLE, DRAGGING, SETTLING }

    interface OverFlipListener {
        /** [distance] is how far the header or footer page is pulled into view, 0 to 1 (half a page or more). */
        fun onOverFlipReleased(distance: Float)

        fun onOverFlip(distance: Float)
    }

    var orientation = Orientation.HORIZONTAL
        set(value) {
            field = value
            val vertical = value == Orientation.VERTICAL
            // Vertical mode gets the transformer and no over-scroll effect. Horizontal mode drops
            // the transformer and shows over-scroll only when the content can scroll.
            setPageTransformer(false, if (vertical) verticalTransformer else null)
            overScrollMode = if (vertical) View.OVER_SCROLL_NEVER else View.OVER_SCROLL_IF_CONTENT_SCROLLS
        }

    override var flipState = State.IDLE
        private set

    private var pageAdapter: FlipPagerAdapter? = null
    private var headerPage: View? = null
    private var headerListener: OverFlipListener? = null
    private var footerPage: View? = null
    private var footerListener: OverFlipListener? = null
    /**
     * The last distances sent to the listeners, so each value is reported once. onReleased reads
     * them when a drag ends.
     */
    private var headerDistance = 0f
    private var footerDistance = 0f
    private val pageChangeListeners = mutableListOf<(Int, Int) -> Unit>()
    private val flipStateListeners = mutableListOf<(State) -> Unit>()
    private val flippingPages = mutableSetOf<View>()
    /**
     * The adapter index last reported to the page change listeners. It starts at 0, so first
     * landing on page 0 is not reported.
     */
    private var reportedPage = 0
    /**
     * The object ViewPager last made primary, header and footer included. updateVisiblePage reads
     * it.
     */
    private var primaryObject: Any? = null
    private var visiblePage: View? = null

    /**
     * Either 0 or 1; it is the offset between pager positions and adapter indexes.
     */
    private val headerCount get() = if (headerPage != null) 1 else 0
    private val pageCount get() = pageAdapter?.count ?: 0

    /**
     * Cancels the horizontal slide and moves the page by the same fraction vertically. For
     * example, position 0.5 gives translationX of minus half the width and translationY of half
     * the height.
     */
    private val verticalTransformer = PageTransformer { page, position ->
        page.translationX = page.width * -position
        page.translationY = page.height * position
    }

    /**
     * An adapter change refreshes the inner adapter. While idle, it also pulls the pager back if
     * the change left it on the header or footer.
     */
    private val pageObserver = object : DataSetObserver() {
        override fun onChanged() {
            pages.notifyDataSetChanged()
            if (flipState == State.IDLE) settleOnPage(false)
        }
    }

    /**
     * The adapter the ViewPager sees: the header page, the adapter's pages, then the footer page.
     */
    private val pages = object : PagerAdapter() {
        // With no adapter pages, the header and footer are hidden too. For example, a header, 5
        // pages and a footer give a count of 7: pages at positions 1 to 5 and the footer at 6.
        override fun getCount(): Int = if (pageCount == 0) 0 else headerCount + pageCount + (if (footerPage != null) 1 else 0)

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // The header and footer are single views added directly. Every other position goes to
            // the adapter, shifted down by headerCount.
            val edgePage = if (position < headerCount) headerPage else if (position >= headerCount + pageCount) footerPage else null
            if (edgePage != null) {
                addView(edgePage)
                return edgePage
            }
            // pageAdapter is non-null here, because setAdapter assigns it before handing pages to
            // the pager.
            return pageAdapter!!.instantiateItem(container, position - headerCount)
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            if (obj === headerPage || obj === footerPage) {
                removeView(obj as View)
            } else {
                pageAdapter?.destroyItem(container, position - headerCount, obj)
            }
        }

        // Maps the adapter's answers back to pager positions. The negative POSITION_UNCHANGED and
        // POSITION_NONE pass through unshifted. With no pages, every object is dropped.
        override fun getItemPosition(obj: Any): Int = when {
            pageCount == 0 -> POSITION_NONE
            obj === headerPage -> 0
            obj === footerPage -> headerCount + pageCount
            else -> pageAdapter?.getItemPosition(obj)?.let { if (it >= 0) it + headerCount else it } ?: POSITION_NONE
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean =
            if (obj === headerPage || obj === footerPage) view === obj else pageAdapter?.isViewFromObject(view, obj) == true

        override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
            if (obj !== headerPage && obj !== footerPage) {
                pageAdapter?.setPrimaryItem(container, position - headerCount, obj)
            }
            // Edge pages become primary too, so updateVisiblePage can tell that the visible
            // adapter page was left.
            primaryObject = obj
            // While a flip is moving, visibility waits for the idle state.
            if (flipState == State.IDLE) updateVisiblePage()
        }

        override fun startUpdate(container: ViewGroup) {
            pageAdapter?.startUpdate(container)
        }

        override fun finishUpdate(container: ViewGroup) {
            pageAdapter?.finishUpdate(container)
        }

        override fun saveState(): Parcelable? = pageAdapter?.saveState()

        override fun restoreState(state: Parcelable?, loader: ClassLoader?) {
            pageAdapter?.restoreState(state, loader)
        }
    }

    init {
        addOnPageChangeListener(object : OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                val footerPosition = headerCount + pageCount
                // With a header at position 0, offset 0 means the header is fully shown: 1 minus 0
                // is a whole page pulled, capped at 1. Offset 0.8 gives 0.2 divided by 0.5, which
                // is 0.4.
                val header = if (headerPage != null && position < headerCount) overFlip(1f - positionOffset) else 0f
                // From the last adapter page, the offset is how much of the footer shows: 0.25
                // gives 0.5. Resting on the footer itself counts as fully pulled.
                val footer = when {
                    footerPage == null -> 0f
                    position >= footerPosition -> 1f
                    position == footerPosition - 1 -> overFlip(positionOffset)
                    else -> 0f
                }
                if (header != headerDistance) {
                    headerDistance = header
                    headerListener?.onOverFlip(header)
                }
                if (footer != footerDistance) {
                    footerDistance = footer
                    footerListener?.onOverFlip(footer)
                }
            }

            override fun onPageSelected(position: Int) {
                val page = position - headerCount
                // Header and footer selections aren't reported. The previous value is the last
                // reported page, not the pager's previous position.
                if (page in 0 until pageCount && page != reportedPage) {
                    val previous = reportedPage
                    reportedPage = page
                    // Iterates a copy, so a listener may add listeners while being called.
                    pageChangeListeners.toList().forEach { it(page, previous) }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
                val newState = State.entries[state]
                // A release means leaving DRAGGING for another state. It is captured before
                // flipState changes.
                val released = flipState == State.DRAGGING && newState != State.DRAGGING
                flipState = newState
                if (released) onReleased()
                // Idle is the point where an edge page is pulled back and page visibility settles.
                if (newState == State.IDLE) {
                    settleOnPage(false)
                    updateVisiblePage()
                }
                flipStateListeners.toList().forEach { it(newState) }
                // Redraws so drawChild switches between flip drawing and normal drawing.
                invalidate()
            }
        })
    }

    /**
     * Clamped, so a pager resting on the header reads as page 0 and one on the footer as the last
     * page. Without pages it reads -1.
     */
    val currentPageIndex: Int
        get() = if (pageCount == 0) -1 else (currentItem - headerCount).coerceIn(0, pageCount - 1)

    fun setCurrentPageIndex(index: Int) {
        // Unlike flipToPage, the index isn't clamped to the adapter's pages, and the jump is never
        // animated.
        setCurrentItem(index + headerCount, false)
    }

    fun setAdapter(adapter: FlipPagerAdapter) {
        // Unregisters from the old adapter so its changes stop reaching this view.
        pageAdapter?.unregisterDataSetObserver(pageObserver)
        pageAdapter = adapter
        adapter.registerDataSetObserver(pageObserver)
        super.setAdapter(pages)
        // With a header, the pager would start at position 0, which is the header; this moves it
        // to the first page.
        settleOnPage(false)
    }

    fun flipToPage(index: Int, animate: Boolean) {
        if (pageCount > 0) {
            setCurrentItem(index.coerceIn(0, pageCount - 1) + headerCount, animate)
        }
    }

    fun addPageChangeListener(listener: (Int, Int) -> Unit) {
        pageChangeListeners += listener
    }

    fun addFlipStateListener(listener: (State) -> Unit) {
        flipStateListeners += listener
    }

    fun removeFlipStateListener(listener: (State) -> Unit) {
        flipStateListeners -= listener
    }

    fun setHeaderPage(page: View, listener: OverFlipListener) {
        // A new header shifts every position by headerCount. settleOnPage then moves the pager off
        // the header if it now rests there.
        headerPage = page
        headerListener = listener
        pages.notifyDataSetChanged()
        settleOnPage(false)
    }

    fun setFooterPage(page: View, listener: OverFlipListener?) {
        footerPage = page
        footerListener = listener
        pages.notifyDataSetChanged()
        settleOnPage(false)
    }

    /**
     * Adds a page the adapter built. A flippable page, which must be a [FlippingPage], draws itself
     * through [FlippingPage.drawForFlip] while a flip is going on.
     */
    fun attachPage(page: View, flippable: Boolean) {
        // Only pages in flippingPages are drawn through drawForFlip. onViewRemoved takes them out
        // of the set.
        addView(page)
        if (flippable) flippingPages += page
    }

    override fun onViewRemoved(child: View) {
        super.onViewRemoved(child)
        flippingPages -= child
        // A removed visible page is told it is hidden, because updateVisiblePage would no longer
        // see it.
        if (child === visiblePage) {
            visiblePage = null
            notifyVisibility(child, false)
        }
    }

    override fun drawChild(canvas: Canvas, child: View, drawingTime: Long): Boolean {
        // Idle frames and pages that aren't flippable draw normally.
        if (flipState == State.IDLE || child !in flippingPages) {
            return super.drawChild(canvas, child, drawingTime)
        }
        canvas.save()
        // Moves the origin to the child's position, including its transform offset, and clips to
        // its bounds, so drawForFlip draws in page coordinates. It gets the pager's width, not the
        // child's.
        canvas.translate(child.left + child.translationX, child.top + child.translationY)
        canvas.clipRect(0, 0, child.width, child.height)
        (child as FlippingPage).drawForFlip(canvas, width)
        canvas.restore()
        return false
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (orientation == Orientation.HORIZONTAL) return super.onInterceptTouchEvent(ev)
        val intercepted = super.onInterceptTouchEvent(swapXY(ev))
        // Swaps back, so views that get this event afterwards see its real coordinates.
        swapXY(ev)
        return intercepted
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return super.onTouchEvent(if (orientation == Orientation.HORIZONTAL) ev else swapXY(ev))
    }

    /**
     * Vertical flipping feeds the horizontal pager with the event's axes swapped.
     */
    private fun swapXY(ev: MotionEvent): MotionEvent {
        if (width > 0 && height > 0) {
            // Scales each axis into the other's range. On a 1000 by 2000 view, y 500 becomes x 250
            // and x 500 becomes y 1000, so a vertical drag becomes a horizontal one.
            ev.setLocation(ev.y / height * width, ev.x / width * height)
        }
        return ev
    }

    /**
     * Returns from the header or footer page to the nearest of the adapter's pages, then tells the
     * over-flip listeners how far the page was pulled. Posted: the pager is still starting its own
     * settling scroll when the drag ends.
     */
    private fun onReleased() {
        val header = headerDistance
        val footer = footerDistance
        // A release on an adapter page needs no return and no report.
        if (header <= 0f && footer <= 0f) return
        post {
            settleOnPage(true)
            if (header > 0f) headerListener?.onOverFlipReleased(header)
            if (footer > 0f) footerListener?.onOverFlipReleased(footer)
        }
    }

    /**
     * Twice the part of a page pulled, capped at 1: a quarter page gives 0.5.
     */
    private fun overFlip(pagePart: Float) = (pagePart / FULL_OVER_FLIP).coerceAtMost(1f)

    private fun settleOnPage(animate: Boolean) {
        if (pageCount == 0) return
        // Clamps to the adapter's positions. With a header and 5 pages, position 0 goes to 1 and
        // the footer at 6 goes to 5.
        val target = currentItem.coerceIn(headerCount, headerCount + pageCount - 1)
        if (target != currentItem) setCurrentItem(target, animate)
    }

    private fun updateVisiblePage() {
        // Edge pages, and views no longer in this pager, count as no visible page.
        val page = (primaryObject as? View)?.takeIf { it !== headerPage && it !== footerPage && it.parent === this }
        if (page === visiblePage) return
        visiblePage?.let { notifyVisibility(it, false) }
        visiblePage = page
        page?.let { notifyVisibility(it, true) }
    }

    private fun notifyVisibility(view: View, visible: Boolean) {
        // Searches down the view tree and stops at the first PageViewable on each branch, so
        // PageViewables nested inside it aren't told.
        if (view is PageViewable) {
            view.onPageVisibilityChanged(visible)
        } else if (view is ViewGroup) {
            view.children.forEach { notifyVisibility(it, visible) }
        }
    }

    private companion object {
        /** The part of a page pulled in that counts as a full over-flip. */
        const val FULL_OVER_FLIP = 0.5f
    }
}
