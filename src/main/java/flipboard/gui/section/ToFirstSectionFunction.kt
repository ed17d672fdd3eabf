/*
 * Wraps the first board of a response in a Section; empty results make first() throw.
 */
package flipboard.gui.section

import flipboard.model.BoardsResponse
import flipboard.service.Section
import io.reactivex.functions.Function

class ToFirstSectionFunction : Function<BoardsResponse, Section> {
    override fun apply(response: BoardsResponse): Section {
        return Section(response.results.first())
    }
}
