package flipboard.gui.section

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Bundles the like, comment, flip, share and Mastodon boost states, each a fresh
 * CoreActionItemState by default, together with a selected service type.
 */
class SocialActionsState(
        likeState: CoreActionItemState = CoreActionItemState(),
        commentState: CoreActionItemState = CoreActionItemState(),
        flipState: CoreActionItemState = CoreActionItemState(),
        shareState: CoreActionItemState = CoreActionItemState(),
        mastodonBoostState: CoreActionItemState = CoreActionItemState()
) {
    val likeState = likeState
    val commentState = commentState
    val flipState = flipState
    val shareState = shareState
    val mastodonBoostState = mastodonBoostState
    /**
     * Backed by mutableStateOf, so Compose readers recompose when it is reassigned. It starts at
     * FLIPBOARD, and the five action states are fixed references.
     */
    var state by mutableStateOf(ActionServiceType.FLIPBOARD)
}
