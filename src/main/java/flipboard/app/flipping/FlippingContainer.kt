package flipboard.app.flipping

import flipboard.flip.FlipView

/**
 * The parent of [FlippingPage]s, telling them whether a flip is going on.
 */
interface FlippingContainer {
    val flipState: FlipView.State
}
