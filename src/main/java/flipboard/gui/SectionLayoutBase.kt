package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

/**
 * A ViewGroup that lays its children out by hand. Children carry MarginLayoutParams; a GONE child
 * takes no space.
 */
abstract class SectionLayoutBase @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ViewGroup(context, attrs) {

    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams = MarginLayoutParams(context, attrs)

    override fun generateDefaultLayoutParams(): LayoutParams =
        MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(p: LayoutParams): LayoutParams = MarginLayoutParams(p)

    override fun checkLayoutParams(p: LayoutParams?): Boolean = p is MarginLayoutParams

    /** Measures a visible child with the parent's specs, its margins taken out. */
    protected fun measureChildView(child: View, widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (child.visibility != View.GONE) {
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
        }
    }

    /**
     * Places the child's left margin edge at [x]; [Gravity.BOTTOM] puts its bottom margin edge on
     * [bound], any other gravity its top margin edge on [y]. Returns the horizontal space taken.
     */
    protected fun layoutChild(child: View, x: Int, y: Int, bound: Int, gravity: Int): Int {
        if (child.visibility == View.GONE) {
            return 0
        }
        val lp = child.layoutParams as MarginLayoutParams
        val left = x + lp.leftMargin
        val top = if (gravity and Gravity.VERTICAL_GRAVITY_MASK == Gravity.BOTTOM) {
            bound - lp.bottomMargin - child.measuredHeight
        } else {
            y + lp.topMargin
        }
        child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
        return horizontalSpace(child)
    }

    companion object {
        /**
         * Places the child against [x] on its end side: its right margin edge at [x] in LTR, its left
         * margin edge at [x] in RTL, placed vertically between [top] and [bottom] by [gravity].
         * Returns the signed advance toward the start (negative in LTR), so `x += ` moves on to the
         * next slot.
         */
        @JvmStatic
        fun layoutHorizontal(child: View, x: Int, top: Int, bottom: Int, gravity: Int, isRtl: Boolean): Int {
            if (child.visibility == View.GONE) {
                return 0
            }
            val lp = child.layoutParams as MarginLayoutParams
            val width = child.measuredWidth
            val height = child.measuredHeight
            val left = if (isRtl) x + lp.leftMargin else x - lp.rightMargin - width
            val childTop = when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
                Gravity.CENTER_VERTICAL -> top + (bottom - top - height) / 2
                Gravity.BOTTOM -> bottom - lp.bottomMargin - height
                else -> top + lp.topMargin
            }
            child.layout(left, childTop, left + width, childTop + height)
            return if (isRtl) horizontalSpace(child) else -horizontalSpace(child)
        }

        /**
         * Places the child's top margin edge at [top], between [left] and [right] by the horizontal
         * [gravity] (START/END follow the child's layout direction). Returns the vertical space taken.
         */
        @JvmStatic
        fun layoutVertical(child: View, top: Int, left: Int, right: Int, gravity: Int): Int {
            if (child.visibility == View.GONE) {
                return 0
            }
            val lp = child.layoutParams as MarginLayoutParams
            val width = child.measuredWidth
            val absolute = Gravity.getAbsoluteGravity(gravity, child.layoutDirection)
            val childLeft = when (absolute and Gravity.HORIZONTAL_GRAVITY_MASK) {
                Gravity.CENTER_HORIZONTAL -> left + (right - left - width) / 2
                Gravity.RIGHT -> right - lp.rightMargin - width
                else -> left + lp.leftMargin
            }
            val childTop = top + lp.topMargin
            child.layout(childLeft, childTop, childLeft + width, childTop + child.measuredHeight)
            return verticalSpace(child)
        }

        /** Measured width plus horizontal margins; 0 when GONE. */
        @JvmStatic
        fun horizontalSpace(child: View): Int {
            if (child.visibility == View.GONE) {
                return 0
            }
            val lp = child.layoutParams as MarginLayoutParams
            return child.measuredWidth + lp.leftMargin + lp.rightMargin
        }

        /** Measured height plus vertical margins; 0 when GONE. */
        @JvmStatic
        fun verticalSpace(child: View): Int {
            if (child.visibility == View.GONE) {
                return 0
            }
            val lp = child.layoutParams as MarginLayoutParams
            return child.measuredHeight + lp.topMargin + lp.bottomMargin
        }
    }
}
