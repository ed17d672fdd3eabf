/*
 * Shows a pull-to-refresh indicator whose arrow turns and whose label changes as the pull crosses
 * the refresh point. Callers report each crossing through setWillRefresh.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import androidx.annotation.StringRes
import app.R
import flipboard.gui.FLTextView
import flipboard.gui.bindView

class PullToRefreshPage(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {
    private val arrowView by bindView<View>(R.id.arrow)
    val textView by bindView<FLTextView>(R.id.text)

    /**
     * Both label ids are public so callers can replace them; a new id only appears at the next
     * state change.
     */
    @StringRes
    var stateNotOverFlipTextId = R.string.pull_to_refresh_not_over_flip_item

    @StringRes
    var stateOverFlipTextId = R.string.pull_to_refresh_over_flip_item

    private var willRefresh = false

    fun setWillRefresh(willRefresh: Boolean) {
        // Only real changes start an animation, so repeated calls cannot stack turns; the +180 and
        // -180 pair brings the arrow back to where it started.
        if (willRefresh != this.willRefresh) {
            this.willRefresh = willRefresh
            if (willRefresh) {
                arrowView.animate().rotationBy(180f).setDuration(300).start()
                textView.setText(stateOverFlipTextId)
            } else {
                arrowView.animate().rotationBy(-180f).setDuration(300).start()
                textView.setText(stateNotOverFlipTextId)
            }
        }
    }
}
