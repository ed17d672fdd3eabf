package flipboard.app.flipping

import android.graphics.Canvas

/**
 * A page that draws itself while its container is flipping.
 */
interface FlippingPage {
    fun drawForFlip(canvas: Canvas, width: Int)
}
