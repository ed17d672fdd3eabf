package pages

import android.view.View

/**
 * A view shown as (part of) a page of a FlipView. The FlipView tells it when its page becomes the
 * settled page and when it is left.
 */
interface PageViewable {
    val view: View

    var currentPage: Int

    /**
     * Returns whether the page counts as visible after the change.
     */
    fun onPageVisibilityChanged(visible: Boolean): Boolean
}
