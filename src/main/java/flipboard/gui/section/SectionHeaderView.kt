/*
 * Builds the header at the top of a section page from a set of child views, with a toolbar kept as
 * its first child. Each setup method fills its own part. The plain headers only set the headline
 * and subtitle through showHeadline. The section-link header shows the link row, with an up button
 * and a title. The magazine header uses both, adds the follow button, and can append a subsections
 * bar after the other children.
 */
package flipboard.gui.section

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.flipboard.data.models.ValidSectionLink
import core.R
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.bindView
import flipboard.service.Section
import flipboard.space.Space
import flipboard.space.TopicSpaceSubsectionsBar

/**
 * The header of a section page (root of section_header): the page's toolbar, or one of the header
 * variants a page is set up with (magazine, profile, cover, franchise and section-link headers).
 */
class SectionHeaderView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val linkRow by bindView<View>(R.id.section_header_link_row)
    private val upButton by bindView<ImageView>(R.id.section_header_up)
    private val linkTitle by bindView<FLTextView>(R.id.section_header_title)
    private val headline by bindView<FLTextView>(R.id.section_header_headline)
    private val subtitle by bindView<FLTextView>(R.id.section_header_subtitle)
    private val followButton by bindView<FollowButton>(R.id.section_header_follow)

    /**
     * Scans the children on every read and returns the first FLToolbar, or null if there is none.
     */
    val toolbar: FLToolbar?
        get() = (0 until childCount).map { getChildAt(it) }.firstOrNull { it is FLToolbar } as FLToolbar?

    fun setToolbar(toolbar: FLToolbar) {
        // Removes the toolbar already in place before adding the new one at index 0, so that only
        // one toolbar stays at the top.
        this.toolbar?.let { removeView(it) }
        addView(toolbar, 0)
    }

    fun setupMagazineHeader(
        section: Section,
        fromSection: Section?,
        navFrom: String,
        sectionLinks: List<ValidSectionLink>?,
        spaceCallbacks: Space.SpaceCallbacks?,
        onSectionLinkSelected: ((ValidSectionLink) -> Unit)?
    ) {
        // The subtitle becomes the formatted author name; with no author, showHeadline hides it.
        showHeadline(section.title, section.authorDisplayName?.let { resources.getString(R.string.section_header_author_format, it) })
        linkRow.visibility = View.VISIBLE
        linkTitle.text = fromSection?.title
        // The up button finishes the host only when the context is an Activity; otherwise a tap
        // does nothing.
        upButton.setOnClickListener { (context as? Activity)?.finish() }
        followButton.section = section
        followButton.feedId = section.remoteId
        followButton.from = navFrom
        followButton.visibility = View.VISIBLE
        // The bar is added only when there are links, and it goes after all existing children. A
        // null onSectionLinkSelected leaves selections unhandled.
        if (!sectionLinks.isNullOrEmpty()) {
            val bar = TopicSpaceSubsectionsBar(context)
            bar.setupSubsections(sectionLinks, section.remoteId, spaceCallbacks) { onSectionLinkSelected?.invoke(it) }
            addView(bar)
        }
    }

    fun setupProfileHeader(section: Section) {
        // No subtitle when the author name is the same as the title.
        showHeadline(section.title, section.authorDisplayName?.takeIf { it != section.title })
    }

    fun setupCoverHeader(section: Section) {
        showHeadline(section.title, null)
    }

    fun setupFranchiseHeader(section: Section, franchiseArgs: FranchiseArgs?) {
        // Progress shows only for franchises of two or more pages. pageInFranchise starts at zero,
        // so page 0 of 3 is shown with the numbers 1 and 3.
        val progress = franchiseArgs?.takeIf { it.totalPagesInFranchise > 1 }?.let {
            resources.getString(R.string.franchise_page_format, it.pageInFranchise + 1, it.totalPagesInFranchise)
        }
        showHeadline(franchiseArgs?.title ?: section.title, progress)
    }

    fun setupSectionLinkHeader(text: CharSequence?, textColor: Int, onUpClickListener: OnClickListener, onTitleClickListener: OnClickListener) {
        linkRow.visibility = View.VISIBLE
        linkTitle.text = text
        linkTitle.setTextColor(textColor)
        upButton.setColorFilter(textColor)
        upButton.setOnClickListener(onUpClickListener)
        linkTitle.setOnClickListener(onTitleClickListener)
    }

    private fun showHeadline(title: CharSequence?, subtitleText: CharSequence?) {
        headline.text = title
        headline.visibility = View.VISIBLE
        subtitle.text = subtitleText
        // A null or empty subtitle is hidden rather than left as a blank line.
        subtitle.visibility = if (subtitleText.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
