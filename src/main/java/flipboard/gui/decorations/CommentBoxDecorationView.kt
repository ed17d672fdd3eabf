/*
 * Draws a filled triangle that joins a caption box to its item, in the comment box colour or its
 * inverted colour. setInverted swaps the colour and redraws the view at once.
 */
package flipboard.gui.decorations

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import extensions.getColorCompat
import flipboard.app.R

/** The small pointer joining a caption box to the item it comments on. */
class CommentBoxDecorationView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = context.getColorCompat(R.color.comment_box) }
    private val path = Path()

    fun setInverted(inverted: Boolean) {
        paint.color = context.getColorCompat(if (inverted) R.color.comment_box_inverted else R.color.comment_box)
        invalidate()
    }

    /**
     * The triangle is as tall as the view, its base is twice that height, and it starts at the
     * left padding. With a height of 10 px and a padding of 4, its points are (4,10), (14,0) and
     * (24,10).
     */
    override fun onDraw(canvas: Canvas) {
        val size = height.toFloat()
        val start = paddingLeft.toFloat()
        path.reset()
        path.moveTo(start, size)
        path.lineTo(start + size, 0f)
        path.lineTo(start + 2 * size, size)
        path.close()
        canvas.drawPath(path, paint)
    }
}
