package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import flipboard.app.R
import flipboard.flip.FlipView

/**
 * The tablet page slider under the pages: the first page number, a slider over the pages and the
 * page count. Tapping a number jumps to that end.
 */
class SectionScrubber @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    interface ScrubberListener {
        fun onPageScrubbed(pageIndex: Int)
        fun onScrubFinished()
    }

    private val bar = LinearLayout(context)
    private val leftLabel = TextView(context)
    private val rightLabel = TextView(context)
    private val seekBar = SeekBar(context)
    private var listener: ScrubberListener? = null

    init {
        val padding = resources.getDimensionPixelSize(R.dimen.scrubber_padding)
        bar.gravity = Gravity.CENTER_VERTICAL
        bar.setPadding(padding, padding, padding, padding)
        bar.setBackgroundColor(context.getColor(R.color.scrubber_background))
        leftLabel.text = "1"
        bar.addView(leftLabel)
        bar.addView(seekBar, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        bar.addView(rightLabel)
        addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) listener?.onPageScrubbed(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                listener?.onScrubFinished()
            }
        })
        setNumberOfPages(0)
    }

    /** Height of the slider bar itself, the part pages leave free at their bottom. */
    val measuredChildHeight: Int
        get() = bar.measuredHeight

    fun setPosition(position: Int) {
        seekBar.progress = position
    }

    fun setNumberOfPages(numberOfPages: Int) {
        seekBar.max = (numberOfPages - 1).coerceAtLeast(0)
        rightLabel.text = numberOfPages.toString()
    }

    fun setScrubberListener(listener: ScrubberListener) {
        this.listener = listener
    }

    fun setLeftLabelClick(onClick: () -> Unit) {
        leftLabel.setOnClickListener { onClick() }
    }

    fun setRightLabelClick(onClick: () -> Unit) {
        rightLabel.setOnClickListener { onClick() }
    }

    /**
     * Draws the slider onto a page while it flips, where the slider sits over the pages.
     */
    fun drawFlipping(canvas: Canvas, flipState: FlipView.State) {
        if (flipState == FlipView.State.IDLE || bar.height == 0) return
        canvas.save()
        canvas.translate(left.toFloat() + bar.left, top.toFloat() + bar.top)
        bar.draw(canvas)
        canvas.restore()
    }
}
