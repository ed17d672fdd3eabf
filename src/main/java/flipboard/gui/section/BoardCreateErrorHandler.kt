/*
 * Reports a failed topical-board creation from the home carousel, tracking result 0 for any error.
 */
package flipboard.gui.section

import flipboard.gui.board.BoardActivityHelper
import io.reactivex.functions.Consumer

internal class BoardCreateErrorHandler : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        BoardActivityHelper.trackBoardCreate("topical_board", 0, "home_carousel")
    }
}
