/*
 * Maps any boards response to 1, marking a successful association.
 */
package flipboard.gui.section

import flipboard.model.BoardsResponse
import io.reactivex.functions.Function

class ReturnOneFunction : Function<BoardsResponse, Int> {
    override fun apply(response: BoardsResponse): Int {
        return 1
    }
}
