/*
 * Runs after a topical board has been created. It posts a section-added event for the current
 * user, tracks a successful creation and follows the new board. It then returns
 * requestAssociateBoard, which emits 1 or 0 for the magazine link.
 */
package flipboard.gui.section

import flipboard.gui.board.BoardActivityHelper
import flipboard.io.SectionFollower
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionAddedEvent
import flipboard.service.UserEvents
import io.reactivex.ObservableSource
import io.reactivex.functions.Function
import rx.ObserverAdapter as SimpleObserver

internal class CreateBoardFunction(
    val magazineSection: Section,
    val rootTopicId: String
) : Function<Section, ObservableSource<out Int>> {
    override fun apply(boardSection: Section): ObservableSource<out Int> {
        UserEvents.eventBus.post(SectionAddedEvent(FlipboardManager.instance.user, boardSection.remoteId))
        BoardActivityHelper.trackBoardCreate("topical_board", 1, "home_carousel", boardSection.tocSection)
        // The follow result is not awaited; association starts right away.
        SectionFollower.follow(boardSection, "board_creation").subscribe(SimpleObserver())
        return requestAssociateBoard(boardSection, magazineSection, rootTopicId)
    }
}
