package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.AbstractComposeView

/**
 * The core actions bar as a view for view layouts: it hosts the [CoreActionsBar] composable and
 * redraws it when the states, the click listener or the background change.
 */
class CoreActionsBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AbstractComposeView(context, attrs) {

    val coreActionStates = SocialActionsState()

    private var clickListener by mutableStateOf<((CoreActionType, Boolean) -> Unit)?>(null)

    private var alwaysDarkBackground by mutableStateOf(false)

    fun setOnCoreActionClick(listener: (CoreActionType, Boolean) -> Unit) {
        clickListener = listener
    }

    /** On an always dark background the buttons take the alternate colour. */
    fun setBackgroundAlwaysDark(alwaysDark: Boolean) {
        alwaysDarkBackground = alwaysDark
    }

    @Composable
    override fun Content() {
        CoreActionsBar(coreActionStates, isFlipped = alwaysDarkBackground, onAction = clickListener)
    }
}
