package device

import android.content.res.Resources

/**
 * Size hints for laying out pages before they are measured: the last page size seen, else the
 * screen size.
 */
object DeviceInfo {
    private var pageWidth = 0
    private var pageHeight = 0

    @JvmStatic
    fun setPageSize(width: Int, height: Int) {
        pageWidth = width
        pageHeight = height
    }

    /**
     * Width in pixels that a page spans.
     */
    @JvmStatic
    fun pageWidthHint(): Int = if (pageWidth > 0) pageWidth else Resources.getSystem().displayMetrics.widthPixels

    /**
     * Height in pixels available to a page.
     */
    @JvmStatic
    fun pageHeightHint(): Int = if (pageHeight > 0) pageHeight else Resources.getSystem().displayMetrics.heightPixels
}
