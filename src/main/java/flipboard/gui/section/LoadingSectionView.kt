/*
 * A placeholder section page for a section that is still loading. The companion's loadingGroup
 * builds a LOADING-type Group, which is passed up to SectionPage. The page then holds a single
 * cover item that wraps an inflated NoContentView bound to the section. clearLoadingState turns
 * off that view's loading state by posting the change to the main thread instead of applying it
 * directly.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import core.R
import flipboard.gui.NoContentView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import extensions.UiUtils

class LoadingSectionView(
    context: Context,
    section: Section,
    parentSection: Section?,
    navFrom: String,
    hideHeader: Boolean = false
) : SectionPage(context, loadingGroup(hideHeader), section, parentSection, null, navFrom
) {
    private val noContentView: NoContentView

    init {
        setBackgroundColor(UiUtils.getThemeColor(context, R.attr.sectionBackground))
        val view = View.inflate(context, R.layout.no_content_view, null)
        // The cast throws ClassCastException if the root of the no_content_view layout is not a
        // NoContentView.
        noContentView = view as NoContentView
        noContentView.setSection(section)
        addItemViewHolder(SectionCoverItem(noContentView))
    }

    /**
     * Always false, so this page never asks SectionPage for visibility handling.
     */
    override fun shouldHandleVisibility(): Boolean {
        return false
    }

    fun clearLoadingState() {
        FlipboardManager.instance.postOnMainThread {
            noContentView.setLoading(false)
        }
    }

    fun onTimeUpdate(l: Long) {
    }

    override fun drawDebugScores(canvas: Canvas, textPaint: Paint) {
    }

    fun onRefresh() {
    }

    companion object {
        /**
         * Runs before the instance exists because it supplies a constructor argument, so it is in
         * the companion. hideHeader is set on the Group after construction rather than passed to
         * it.
         */
        private fun loadingGroup(hideHeader: Boolean): Group {
            return Group(
                null,
                PageTemplates.loading,
                FeedItem("synthetic-client-unknown-item-type"),
                Group.GroupPageType.LOADING
            ).apply {
                this.hideHeader = hideHeader
            }
        }
    }
}
