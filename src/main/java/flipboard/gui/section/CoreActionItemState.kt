package flipboard.gui.section

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** What one button of the core actions bar shows; every change redraws the bar. */
class CoreActionItemState {
    var count by mutableIntStateOf(0)
    var isEnabled by mutableStateOf(true)
    var isVisible by mutableStateOf(true)
    var isActive by mutableStateOf(false)
    var isLongClickEnabled by mutableStateOf(true)
}

enum class CoreActionType { LIKE, COMMENT, FLIP, SHARE, MASTODON_BOOST }

enum class ActionServiceType { FLIPBOARD, MASTODON }
