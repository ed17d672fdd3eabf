/*
 * Builds one label per subsection in a horizontal row that scrolls, bolds the one whose remoteId
 * equals the selected id, and hands taps to the caller's lambda. It draws its own underline along
 * the bottom edge while enabled.
 */
package flipboard.space

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.flipboard.data.models.ValidSectionLink
import core.R

/**
 * A scrolling row of a topic's subsections; the selected one is bold, a tap picks another.
 */
class TopicSpaceSubsectionsBar(context: Context) : HorizontalScrollView(context) {
    /**
     * The single child that a HorizontalScrollView allows; every label goes into it.
     */
    private val row = LinearLayout(context)
    private val underlinePaint = Paint().apply { color = context.getColor(R.color.subsection_underline) }
    private var showUnderline = true

    init {
        isHorizontalScrollBarEnabled = false
        // ViewGroups skip onDraw unless this is cleared, and the underline is drawn there.
        setWillNotDraw(false)
        addView(row)
    }

    fun setSubsectionBarVisible(visible: Boolean) {
        visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setShowUnderline(showUnderline: Boolean) {
        this.showUnderline = showUnderline
        invalidate()
    }

    fun setupSubsections(
        subsections: List<ValidSectionLink>,
        selectedRemoteId: String,
        spaceCallbacks: Space.SpaceCallbacks?,
        onSubsectionClicked: (ValidSectionLink) -> Unit
    ) {
        // Clearing first lets the bar be set up again without labels piling up.
        row.removeAllViews()
        val padding = resources.getDimensionPixelSize(R.dimen.subsection_padding)
        for (subsection in subsections) {
            val label = TextView(context)
            label.text = subsection.title
            label.setPadding(padding, padding, padding, padding)
            label.setTextColor(context.getColor(R.color.subsection_text))
            // Only an exact remoteId match is bold; when none matches, no label is.
            if (subsection.remoteId == selectedRemoteId) label.setTypeface(label.typeface, Typeface.BOLD)
            label.setOnClickListener { onSubsectionClicked(subsection) }
            row.addView(label)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (showUnderline) {
            val bottom = height.toFloat()
            // Offsetting by scrollX keeps the bar under the visible part while scrolling; its
            // height is the paint's stroke width, but at least 2 px, so a stroke width of 0 gives
            // a band from height − 2 to height.
            canvas.drawRect(scrollX.toFloat(), bottom - underlinePaint.strokeWidth.coerceAtLeast(2f), scrollX + width.toFloat(), bottom, underlinePaint)
        }
    }
}
