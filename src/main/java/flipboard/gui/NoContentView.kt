/*
 * Two child views, found by id, take turns: setLoading shows either the spinner or the message,
 * and setSection fills the message with the section's title or an untitled wording.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import core.R
import flipboard.service.Section

/**
 * Stands in a page while its section loads (a spinner), then says the section has nothing to show.
 */
class NoContentView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /**
     * The lookup is lazy, so the children must already be inflated into this view before either
     * method is first called.
     */
    private val progress by bindView<ProgressBar>(R.id.no_content_progress)
    private val message by bindView<TextView>(R.id.no_content_message)

    fun setSection(section: Section) {
        message.text = section.title?.let { resources.getString(R.string.no_content_message, it) }
            ?: resources.getString(R.string.no_content_message_untitled)
    }

    fun setLoading(loading: Boolean) {
        progress.visibility = if (loading) View.VISIBLE else View.GONE
        message.visibility = if (loading) View.GONE else View.VISIBLE
    }
}
