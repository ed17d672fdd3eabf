/*
 * Draws a circular badge in the primary colour with a white outline. The circle is centred in the
 * view and sized to the smaller of its width and height.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import app.R
import kotlin.math.min
import extensions.getColorCompat

class NotificationBadgeView(context: Context, attrs: AttributeSet) : View(context, attrs) {
    private val fillPaint = Paint().apply {
        color = this@NotificationBadgeView.context.getColorCompat(R.color.primary_color)
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    private val strokePaint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = resources.getDimensionPixelSize(R.dimen.activity_circle_stroke_width).toFloat()
        isAntiAlias = true
    }

    override fun onDraw(canvas: Canvas) {
        val centerX = width / 2f
        val centerY = height / 2f
        // Taking the stroke width off the diameter keeps the centred stroke inside the view; for
        // example, at 40x30px with a 4px stroke the radius is 13, so the stroke's outer edge
        // reaches 15px, half the height.
        val radius = (min(width, height) - strokePaint.strokeWidth) / 2f
        canvas.drawCircle(centerX, centerY, radius, fillPaint)
        // The fill is drawn first so the outline sits on top of it.
        canvas.drawCircle(centerX, centerY, radius, strokePaint)
        super.onDraw(canvas)
    }
}
