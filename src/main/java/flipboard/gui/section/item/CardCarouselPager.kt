/*
 * Runs a card carousel that advances by itself every five seconds and wraps around without end,
 * because the adapter is padded with a copy of the last card in front and a copy of the first card
 * at the end. setCardSections must run first: it builds the padded adapter and sets cardCount, and
 * until then startAutoScroll posts nothing. Attaching, detaching and touch events start and stop
 * one shared runnable. When a scroll settles on a padding page, the page-change listener jumps to
 * the real card it mirrors and updates currentPage. In init, reflection swaps in a scroller whose
 * scrolls take three times as long.
 */
package flipboard.gui.section.item

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.animation.Interpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager
import flipboard.gui.CardPagerAdapter
import flipboard.model.ConfigSection
import flipboard.util.LogChannel as Log

class CardCarouselPager(context: Context) : ViewPager(context) {
    /**
     * Page count of the adapter, padding pages included, so 3 cards give 5. It stays 0 until
     * setCardSections runs, which keeps startAutoScroll from posting.
     */
    private var cardCount = 0
    /**
     * Adapter index of the page shown. It starts at 1, the first real card, because index 0 is
     * padding.
     */
    private var currentPage = 1
    private val autoScrollRunnable: Runnable = object : Runnable {
        override fun run() {
            // Past the last real card this lands on the trailing padding page, and the idle-state
            // listener then maps it back to index 1.
            currentPage++
            setCurrentItem(currentPage, true)
            // The runnable reposts itself, so it keeps running until stopAutoScroll removes the
            // callback.
            postDelayed(this, 5000L)
        }
    }

    // Scroller that stretches every scroll duration by the speed factor.
    private class DurationScaleScroller(context: Context, interpolator: Interpolator) : Scroller(context, interpolator) {
        /**
         * Multiplier on each scroll's duration. At 3.0, a 200 ms scroll becomes 600 ms, cut to
         * whole milliseconds.
         */
        private var speedFactor = 1.0
        fun setSpeedFactor(speedFactor: Double) {
            this.speedFactor = speedFactor
        }

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            super.startScroll(startX, startY, dx, dy, (duration * speedFactor).toInt())
        }
    }

    fun startAutoScroll(delay: Long) {
        // Removes any pending runnable first, so repeated calls never stack two loops.
        stopAutoScroll()
        if (cardCount <= 0) return
        // Returns to the remembered page before the first delayed advance.
        setCurrentItem(currentPage)
        postDelayed(autoScrollRunnable, delay)
    }

    fun stopAutoScroll() {
        removeCallbacks(autoScrollRunnable)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Auto-scroll starts two seconds after the view is attached.
        startAutoScroll(2000L)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopAutoScroll()
    }

    override fun onStartTemporaryDetach() {
        super.onStartTemporaryDetach()
        stopAutoScroll()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Pressing or dragging pauses auto-scroll, and lifting the finger resumes it after five
        // seconds. Other actions leave the state unchanged.
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                stopAutoScroll()
            }
            MotionEvent.ACTION_UP -> {
                startAutoScroll(5000L)
            }
            MotionEvent.ACTION_MOVE -> {
                stopAutoScroll()
            }
        }
        // The event still goes to ViewPager, so manual swiping keeps working.
        return super.onTouchEvent(ev)
    }

    fun setCardSections(cardSections: List<ConfigSection>) {
        // Pad with the last card in front and the first card at the end so the pager can wrap around.
        val adapterSections: MutableList<ConfigSection> = ArrayList()
        // An empty list throws here. For [A,B,C] the adapter gets [C,A,B,C,A].
        adapterSections.add(cardSections[cardSections.size - 1])
        adapterSections.addAll(cardSections)
        adapterSections.add(cardSections[0])
        val adapter = CardPagerAdapter(context, adapterSections)
        setAdapter(adapter)
        cardCount = adapter.count
    }

    init {
        addOnPageChangeListener(object : OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {}
            override fun onPageScrollStateChanged(state: Int) {
                // Acts only once a scroll has settled, so the jump never interrupts an animation.
                if (state != SCROLL_STATE_IDLE) {
                    return
                }
                // Jump from a padding page to the real card it mirrors.
                val end: Int = cardCount - 2
                if (currentItem == 0) {
                    // Page 0 mirrors the last card, so the pager jumps to it without animation.
                    setCurrentItem(end, false)
                    currentPage = end
                    return
                }
                // Page cardCount-1 mirrors the first card, which sits at index 1.
                if (currentItem > end) {
                    setCurrentItem(1, false)
                    currentPage = 1
                    return
                }
                currentPage = currentItem
            }

        })
        // Swap the pager's scroller for one with slower scrolls.
        try {
            // Reaches into private ViewPager fields. If a field is missing or inaccessible, the
            // exception is logged and the default scroll speed stays.
            val fieldScroller = ViewPager::class.java.getDeclaredField("mScroller")
            fieldScroller.isAccessible = true
            val interpolator = ViewPager::class.java.getDeclaredField("sInterpolator")
            interpolator.isAccessible = true
            // get(null) reads the static interpolator, so the easing stays the same and only the
            // duration changes.
            val ds = DurationScaleScroller(context, interpolator.get(null) as Interpolator)
            ds.setSpeedFactor(3.0)
            fieldScroller[this] = ds
        } catch (e: NoSuchFieldException) {
            Log.defaultLogger().logException(e)
        } catch (e: IllegalAccessException) {
            Log.defaultLogger().logException(e)
        }
    }

    companion object
}
