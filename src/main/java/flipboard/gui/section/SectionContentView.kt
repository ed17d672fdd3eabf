package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import core.R
import flipboard.gui.section.item.SectionItem
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate

/**
 * Spans the whole page and draws the dividers between the template's areas, over the item views.
 * Areas at the top of a full-bleed page run under the header and get no divider.
 */
class SectionContentView(context: Context) : View(context) {
    private val dividerPaint = Paint().apply {
        color = context.getColor(R.color.area_divider)
        strokeWidth = resources.getDimension(R.dimen.area_divider_width)
    }
    private var template: SectionPageTemplate? = null
    private var holders: List<SectionItem> = emptyList()
    private var fullBleed = false
    private var portrait = true

    fun bind(template: SectionPageTemplate, items: List<FeedItem>, holders: List<SectionItem>, fullBleed: Boolean) {
        this.template = template
        this.holders = holders
        this.fullBleed = fullBleed
        invalidate()
    }

    fun setSubViewsOrientation(portrait: Boolean) {
        if (this.portrait != portrait) {
            this.portrait = portrait
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        val areas = template?.getAreas(portrait) ?: return
        for (i in 0 until minOf(areas.size, holders.size)) {
            val area = areas[i]
            val view = holders[i].view
            if (view.visibility != VISIBLE || fullBleed && area.getY(portrait) == 0f) continue
            if (area.getX(portrait) + area.getWidth(portrait) < EDGE) {
                canvas.drawLine(view.right.toFloat(), view.top.toFloat(), view.right.toFloat(), view.bottom.toFloat(), dividerPaint)
            }
            if (area.getY(portrait) + area.getHeight(portrait) < EDGE) {
                canvas.drawLine(view.left.toFloat(), view.bottom.toFloat(), view.right.toFloat(), view.bottom.toFloat(), dividerPaint)
            }
        }
    }

    private companion object {
        /** An area ending at or beyond this fraction touches the page edge. */
        const val EDGE = 0.99f
    }
}
