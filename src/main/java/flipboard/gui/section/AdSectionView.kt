/*
 * A section page that carries an ad: it hides the page header, marks itself as an image page and
 * draws no debug scores.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import flipboard.model.Ad
import flipboard.service.Section

internal class AdSectionView(
        context: Context,
        group: Group,
        section: Section,
        fromSection: Section?,
        navFrom: String,
        val ad: Ad,
) : SectionPage(context, group, section, fromSection, null, navFrom) {
    init {
        // Skipped when the page has no header view.
        headerView?.visibility = View.GONE
        setImagePage(true)
    }

    override fun drawDebugScores(canvas: Canvas, paint: Paint) = Unit
}
