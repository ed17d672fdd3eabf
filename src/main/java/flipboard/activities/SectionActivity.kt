/*
 * onCreate turns intent extras into a section screen. It resolves the section, the item it was
 * opened from and the parent whose links it lists, then hands them all to a SectionPageView, which
 * owns the content. The lifecycle callbacks pass visibility, saved page state and destruction on
 * to that view. Back scrolls the view to its top before it leaves. createIntent fills every extra
 * except the parent-section and preview ones.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.flipboard.data.models.ValidSectionLink
import flipboard.app.R
import flipboard.gui.section.FeedItemMenus
import flipboard.gui.section.SectionNavigator
import flipboard.gui.section.SectionPageView
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.fetchNew
import flipboard.toolbox.usage.UsageEvent

/**
 * The screen of one section: hosts its [SectionPageView]. Started without a section it opens the
 * default section named by the default_section_id setting; it is the launcher.
 */
class SectionActivity : FlipboardActivity() {
    private lateinit var sectionPageView: SectionPageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val user = FlipboardManager.instance.user
        val sectionId = intent.getStringExtra(EXTRA_SECTION_ID) ?: getString(R.string.default_section_id)
        // A start with no nav-from extra is counted as coming from the launcher.
        val navFrom = intent.getStringExtra(EXTRA_NAV_FROM) ?: NAV_FROM_LAUNCHER
        val section = user.findOrCreateSection(sectionId, null, null, "flipboard", null, false, intent.getStringExtra(EXTRA_DESCRIPTION))
        // The origin item needs both origin extras and a section the user already has. If any
        // piece is missing, it stays null.
        val originItem = intent.getStringExtra(EXTRA_ORIGIN_ITEM_ID)?.let { id ->
            intent.getStringExtra(EXTRA_ORIGIN_SECTION_ID)?.let { user.findSection(it) }?.findItem(id)
        }
        // Only a section opened as one of a parent's links (its subsection bar, header or switcher)
        // has an original section; one reached by a plain link is about itself.
        val originalSection = intent.getStringExtra(EXTRA_PARENT_SECTION_ID)?.let { user.findSection(it) }
        // With no parent extra, the section is its own parent, so the links shown and opened are
        // its own table-of-contents subsections.
        val parent = originalSection ?: section
        // Every link opened from here carries the parent's remote id, so the next screen keeps the
        // same parent and link list. For example, on subsection B of section A, opening C still
        // passes A, not B.
        val openLink = { link: ValidSectionLink ->
            SectionNavigator.forLink(link).startActivity(this, navFrom, extras = { it.putExtra(EXTRA_PARENT_SECTION_ID, parent.remoteId) })
        }
        // The parent's links as they are now: its fetch may bring them after this screen is built.
        val parentLinks = object : AbstractList<ValidSectionLink>() {
            // The list is recomputed on every size or get call. Subsections that
            // toValidSectionLink maps to null are skipped, so indexes count only valid links.
            private val links get() = parent.tocSection.subsections.orEmpty().mapNotNull { it.toValidSectionLink() }
            override val size get() = links.size
            override fun get(index: Int) = links[index]
        }
        val isPreview = intent.getBooleanExtra(EXTRA_PREVIEW, false)
        sectionPageView = SectionPageView(
            navFrom = navFrom,
            originalSection = originalSection,
            initialSection = section,
            initialItem = originItem,
            initialFilter = intent.getStringExtra(EXTRA_FILTER)?.let { UsageEvent.Filter(it) },
            showHeader = !intent.getBooleanExtra(EXTRA_HIDE_HEADER, false),
            section = section,
            sectionLinks = parentLinks,
            linkClickHandler = openLink,
            enableFollowButton = true,
            isPullToRefresh = true,
            wantsTransparentHeader = false,
            isEmbedded = false,
            isPreview = isPreview,
            isFullscreen = false,
            activity = this
        )
        // Gives the view the page state saved under STATE_PAGES, or null on first creation.
        sectionPageView.onCreate(savedInstanceState?.getBundle(STATE_PAGES))
        // A preview loads no pages itself: it shows the items the section has, loaded here once.
        if (isPreview && section.items.isEmpty()) fetchNew(section, false, false)
        setContentView(sectionPageView.contentView)
        FeedItemMenus.observeItemActions(this, rootView)
    }

    override fun onResume() {
        super.onResume()
        // A resumed screen counts as fully visible. onPause reverses this before the base pause
        // runs.
        sectionPageView.updateVisibility(isFullscreen = true, isPinned = false)
    }

    override fun onPause() {
        sectionPageView.updateVisibility(isFullscreen = false, isPinned = false)
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // If the view has nothing to save, no bundle is stored, and the next onCreate hands the
        // view null.
        sectionPageView.saveState()?.let { outState.putBundle(STATE_PAGES, it) }
    }

    override fun onDestroy() {
        sectionPageView.onDestroy()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back first returns a scrolled section to its top. Only a back press while already at the
        // top leaves the screen.
        if (sectionPageView.isAtTop()) {
            super.onBackPressed()
        } else {
            sectionPageView.scrollToTop(false)
        }
    }

    companion object {
        const val EXTRA_SECTION_ID = "extra_section_id"
        const val EXTRA_NAV_FROM = "extra_nav_from"
        const val EXTRA_ORIGIN_SECTION_ID = "extra_origin_section_id"
        const val EXTRA_ORIGIN_ITEM_ID = "extra_origin_item_id"
        const val EXTRA_PARENT_SECTION_ID = "extra_parent_section_id"
        const val EXTRA_DESCRIPTION = "extra_description"
        const val EXTRA_HIDE_HEADER = "extra_hide_header"
        const val EXTRA_FILTER = "extra_filter"

        /** Shows the section as a preview: a topic space first page, no loading of more pages. */
        const val EXTRA_PREVIEW = "extra_preview"
        private const val STATE_PAGES = "section_pages"
        private const val NAV_FROM_LAUNCHER = "launcher"

        /**
         * JvmStatic lets Java call this as a static method. Null origin, description and filter
         * values read back as null in onCreate. The filter travels as its name and is rebuilt into
         * a UsageEvent.Filter there.
         */
        @JvmStatic
        fun createIntent(
            context: Context, sectionId: String, navFrom: String, originSectionId: String?, originItemId: String?,
            description: String?, hideHeader: Boolean, filter: UsageEvent.Filter?
        ): Intent = Intent(context, SectionActivity::class.java)
            .putExtra(EXTRA_SECTION_ID, sectionId)
            .putExtra(EXTRA_NAV_FROM, navFrom)
            .putExtra(EXTRA_ORIGIN_SECTION_ID, originSectionId)
            .putExtra(EXTRA_ORIGIN_ITEM_ID, originItemId)
            .putExtra(EXTRA_DESCRIPTION, description)
            .putExtra(EXTRA_HIDE_HEADER, hideHeader)
            .putExtra(EXTRA_FILTER, filter?.name)
    }
}
