/*
 * A section page for an invite. It is built on a placeholder loading group made from the default
 * template and a synthetic feed item. Its only item is a section cover bound to the section and
 * the invite, and it is marked as a magazine cover page. Debug scores are not drawn.
 */
package flipboard.gui.section

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import flipboard.model.FeedItem
import flipboard.model.Invite
import flipboard.service.Section
import views.SectionCoverView

@SuppressLint("ViewConstructor")
internal class InviteSectionView(
        context: Context,
        val invite: Invite,
        section: Section,
        fromSection: Section?,
        navFrom: String,
) : SectionPage(
        context,
        Group(
                null,
                PageTemplates.defaultTemplate,
                FeedItem("synthetic-client-unknown-item-type"),
                Group.GroupPageType.LOADING
        ),
        section,
        fromSection,
        null,
        navFrom
) {
    init {
        val sectionCover = SectionCoverView(context)
        sectionCover.bind(section, invite)
        // The wrapper reports no feed item and is never visible at any y, so it only supplies the
        // cover view.
        addItemViewHolder(SectionCoverItem(sectionCover))
        setMagazineCoverPage(true)
    }

    override fun drawDebugScores(canvas: Canvas, paint: Paint) = Unit
}
