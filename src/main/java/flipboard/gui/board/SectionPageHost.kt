package flipboard.gui.board

import android.os.Bundle
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A section's pages hosted in a screen: the screen passes its lifecycle and visibility on, and asks
 * where the user is.
 */
interface SectionPageHost {
    fun onCreate(savedInstanceState: Bundle?)

    fun onDestroy()

    fun saveState(): Bundle?

    fun isAtTop(): Boolean

    fun isPinned(): Boolean

    fun currentSection(): Section

    fun scrollToPage(pageIndex: Int)

    /** Returns to the first page; with [showSnackbar] a snackbar offers to go back. */
    fun scrollToTop(showSnackbar: Boolean = true)

    fun currentItems(): List<FeedItem>?

    fun updateVisibility(isFullscreen: Boolean, isPinned: Boolean)

    fun onReselected()
}
