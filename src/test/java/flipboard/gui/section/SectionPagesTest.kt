/*
 * Exercises SectionActivity's pages under Robolectric: placeholders for muted sources, the up
 * button and its return snackbar, empty and invite pages, the first page of a topic space, and the
 * carousel card's badge, button and menu. Helpers wait for the user's sync before building an
 * activity, read shown texts and views from its window, and find a page by flipping the FlipView
 * until one of its SectionPage views matches. State is checked through the user model and the
 * server's state endpoint. RxJava plugin hooks are set inside try/finally blocks and reset there.
 */
package flipboard.gui.section

import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.flip.FlipView
import flipboard.model.Invite
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.testing.AppTest
import invites.InviteManager
import java.net.URL
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

class SectionPagesTest : AppTest() {
    private val mgr get() = FlipboardManager.instance
    private val user get() = mgr.user
    private lateinit var activity: FlipboardActivity
    /**
     * A getter, so after a test replaces activity the pager comes from the new activity.
     */
    private val pager get() = activity.findViewById<FlipView>(R.id.section_page_pager)

    /**
     * Every start calls this first, so no activity is built for an anonymous or section-less user.
     */
    private fun sync() = waitFor("sync") { !user.isAnonymous() && user.sections.isNotEmpty() }

    /**
     * The extras block runs with the intent as receiver, for example to add the preview flag.
     */
    private fun start(id: String, extras: Intent.() -> Unit = {}) {
        sync()
        activity = Robolectric.buildActivity(SectionActivity::class.java, Intent().putExtra(SectionActivity.EXTRA_SECTION_ID, id).apply(extras)).setup().get()
    }

    private fun shown() = texts(activity.window.decorView)
    private fun all() = views(activity.window.decorView).filter { it.isShown }
    private fun id(id: Int) = all().firstOrNull { it.id == id }
    /**
     * Window coordinates as a list, so two positions can be compared with ==.
     */
    private fun loc(v: View) = IntArray(2).also { v.getLocationInWindow(it) }.toList()

    /** The up button of the page on screen. */
    private fun up() = all().filterIsInstance<SectionPage>().firstOrNull { loc(it) == loc(pager) }?.let { p -> views(p).firstOrNull { it.id == R.id.section_header_up } }

    /** The shown page whose items match, flipping through the pages for it. */
    private fun page(what: String, match: (SectionPage) -> Boolean): SectionPage {
        var found: SectionPage? = null
        waitFor(what) {
            found = all().filterIsInstance<SectionPage>().firstOrNull(match)
            // Same wrap-around flip as in ItemActionsTest: one page forward per failed pass, with
            // the modulus kept at least 1.
            if (found == null) pager.flipToPage((pager.currentPageIndex + 1) % maxOf(1, pager.adapter?.count ?: 0), false)
            found != null
        }
        return found!!
    }

    private fun tap(root: View, text: String) {
        // Takes the first shown TextView with exactly this text and climbs to its nearest
        // clickable ancestor.
        var v: View = views(root).first { it.isShown && (it as? TextView)?.text?.toString() == text }
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        settle(300)
    }

    private fun dialog() = ShadowDialog.getLatestDialog().window!!.decorView

    @Test
    fun mutedSourceLeavesPlaceholdersUntilUnmuted() {
        start(TECH)
        waitFor("the items") { user.findSection(TECH)?.findItem("t12") != null }
        val hidden = user.findSection(TECH)!!.findItem("t12")!!
        user.itemActions.post(User.FeedItemActionEvent(User.ActionReason.DISINTEREST, hidden))
        val t1 = page("t1's page") { p -> p.items.any { it.id == "t1" } }
        assertTrue(TITLE in texts(t1))
        all().filterIsInstance<ItemActionBar>().first { it.item?.id == "t1" }.findViewById<View>(R.id.more_button).performClick()
        settle(100)
        // Muting swaps t1's title for the placeholder message, and the dialog's Unmute brings the
        // title back.
        tap(dialog(), "Mute circuitweekly.example")
        assertFalse(TITLE in texts(t1))
        // The page's full text list serves as the failure message.
        assertTrue(texts(t1).toString(), "Stories from this source are hidden." in texts(t1))
        // Keeps the state text from the first mutedDomains key onward, so the substring checks
        // ignore whatever comes before that key.
        fun muted() = URL("${server.baseUrl}v1/social/getState/1001").readText().substringAfter("mutedDomains")
        waitFor("the mute saved") { "circuitweekly" in muted() }
        tap(dialog(), "Unmute")
        assertTrue(TITLE in texts(t1))
        assertFalse("Stories from this source are hidden." in texts(t1))
        waitFor("the unmute saved") { "circuitweekly" !in muted() }
        // Unmuted again, with nothing left hidden: the page stays as it is, with no error.
        val errors = ArrayList<Throwable>()
        // Any RxJava error that has no handler of its own is collected here. The finally block
        // resets the handler so that later code gets default handling again.
        RxJavaPlugins.setErrorHandler { errors += it }
        try {
            // A second UNMUTED_SOURCE for t1, whose source is no longer muted.
            user.itemActions.post(User.FeedItemActionEvent(User.ActionReason.UNMUTED_SOURCE, t1.items.first { it.id == "t1" }))
            settle(100)
        } finally {
            RxJavaPlugins.setErrorHandler(null)
        }
        assertEquals(listOf<Throwable>(), errors)
        assertTrue(TITLE in texts(t1))
        // An item hidden before its page was built takes a placeholder there.
        val t12 = page("t12's page") { p -> p.items.any { it.id == "t12" } }
        assertFalse("Robots that sort recycling by sound" in texts(t12))
        assertTrue(views(t12).any { it.id == R.id.placeholder_message })
    }

    @Test
    fun upFromASectionLinkPageOffersTheWayBackUntilTheNextFetch() {
        // Technology, opened from the links in its magazine's header.
        start(GUIDE)
        // Tapping the header link starts a SectionActivity; building one from that intent replaces
        // activity.
        waitFor("the magazine's links") { "Technology" in shown() }
        tap(activity.window.decorView, "Technology")
        activity = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // More than 3 pages are needed so that page 2 exists to flip to.
        waitFor("pages") { (pager.adapter?.count ?: 0) > 3 }
        pager.flipToPage(2, false)
        waitFor("the section link header") { up() != null }
        up()!!.performClick()
        // Up from page 2 jumps to page 0 and shows "Back at the top", whose Go back action returns
        // to page 2 and hides the snackbar.
        waitFor("the return snackbar") { pager.currentPageIndex == 0 && "Back at the top" in shown() }
        tap(activity.window.decorView, "Go back")
        waitFor("page 2 again") { pager.currentPageIndex == 2 && "Back at the top" !in shown() }
        up()!!.performClick()
        waitFor("the return snackbar") { "Back at the top" in shown() }
        // A fetch of the TECH section dismisses a snackbar that is still showing.
        flipboard.service.fetchNew(user.findSection(TECH)!!, true, false)
        waitFor("the snackbar dismissed by the refresh") { "Back at the top" !in shown() }
    }

    @Test
    fun emptySectionShowsLoadingThenNoContentPageAndSnackbar() {
        sync()
        // Not an invite page: invites are not enabled for the section.
        InviteManager.instance.putInvite(DESIGN, mgr.gson.fromJson("{title:'Join',magazineTarget:'m',inviteToken:'t'}", Invite::class.java))
        val io = TestScheduler()
        // Only while the activity starts are io-scheduler tasks queued on a TestScheduler, so the
        // loading page stays up until triggerActions runs them.
        RxJavaPlugins.setIoSchedulerHandler { io }
        try {
            start(DESIGN)
            waitFor("the loading page") { id(R.id.no_content_progress) != null }
        } finally {
            RxJavaPlugins.setIoSchedulerHandler(null)
        }
        io.triggerActions()
        // Once the queued work runs, the loading page gives way to the no-content page, with no
        // invite accept button and with an empty-stream snackbar.
        waitFor("the no-content page") { "Design has nothing to show yet" in shown() }
        assertEquals(null, id(R.id.no_content_progress))
        assertEquals(null, id(R.id.section_cover_accept))
        waitFor("the empty-stream snackbar") { "Nothing new here right now" in shown() }
        // The invite is taken out of the InviteManager singleton again so it does not remain for
        // later tests.
        InviteManager.instance.removeInvite(DESIGN)
    }

    @Test
    fun invitePageTurnsIntoTheMagazineOnceAccepted() {
        // The secret magazine first shows an invite cover titled "Next Issue". Accepting it brings
        // in the magazine's stories and removes the accept button.
        start(SECRET)
        waitFor("the invite page") { id(R.id.section_cover_accept) != null }
        assertTrue(shown().toString(), "Next Issue" in shown())
        id(R.id.section_cover_accept)!!.performClick()
        waitFor("the magazine's stories") { "Sketches for the next issue" in shown() }
        assertEquals(null, id(R.id.section_cover_accept))
    }

    @Test
    fun topicSpaceFirstPageHasSubsectionBarAndCarouselCard() {
        start(TECH) { putExtra(SectionActivity.EXTRA_PREVIEW, true) }
        waitFor("the first page") { all().any { it is CarouselCardView } && TITLE in shown() }
        // single() requires exactly one subsection bar, which lists Science, Space and Design in
        // that order.
        val bar = all().filterIsInstance<flipboard.space.TopicSpaceSubsectionsBar>().single()
        assertEquals(listOf("Science", "Space", "Design"), texts(bar))
        // The first page's template (twoUp) leaves no room for the badge; the followed topic gets the menu button.
        assertEquals(null, id(R.id.carousel_badge))
        id(R.id.carousel_action_button)!!.performClick()
        waitFor("the section menu") { ShadowDialog.getLatestDialog()?.isShowing == true && "Technology" in texts(dialog()) }
        // The section menu is dismissed before the subsection bar is tapped; tapping Space starts
        // a SectionActivity for that topic.
        ShadowDialog.getLatestDialog().dismiss()
        tap(bar, "Space")
        assertEquals(SPACE, shadowOf(activity).nextStartedActivity.getStringExtra(SectionActivity.EXTRA_SECTION_ID))
    }

    @Test
    fun previewOfAnUnknownTopicTakesItsKindAndSubsectionsFromItsFeed() {
        // In preview, the bar shows Space and Design, and the section then held by the user
        // reports itself as a topic.
        start(SCIENCE) { putExtra(SectionActivity.EXTRA_PREVIEW, true) }
        waitFor("the subsection bar") { all().filterIsInstance<flipboard.space.TopicSpaceSubsectionsBar>().singleOrNull()?.let { texts(it) } == listOf("Space", "Design") }
        assertTrue(user.findSection(SCIENCE)!!.isTopic())
    }

    @Test
    fun carouselCardShowsBadgeAndButtonByKindAndRemovesDynamicFeeds() {
        sync()
        activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        fun section(id: String, type: String) = Section(TocSection(id, type, id, "flipboard", null, null))
        // Returns the visibility of [badge, action button] together with the card. For example,
        // the Space topic enabled gives [true, false], the followed Technology disabled gives
        // [false, true], and a magazine gives [false, false].
        fun card(s: Section, enabled: Boolean) = CarouselCardView(activity).apply { bind(s, enabled) }.let { c ->
            listOf(R.id.carousel_badge, R.id.carousel_action_button).map { c.findViewById<View>(it).visibility == View.VISIBLE } to c
        }
        assertEquals(listOf(true, false), card(section(SPACE, "topic"), true).first)
        assertEquals(listOf(false, true), card(user.findSection(TECH)!!, false).first)
        assertEquals(listOf(false, false), card(section("flipboard/magazine%2Fm-notes", "magazine"), true).first)
        // A dynamic feed is followed first, then its card shows only the action button.
        val feed = section("flipboard/feed%2Fnew", "feed").apply { meta.dynamicFeed = true }
        user.followSection(feed, false, "test", null, null)
        val (shownViews, card) = card(feed, true)
        assertEquals(listOf(false, true), shownViews)
        activity.setContentView(card)
        card.findViewById<View>(R.id.carousel_action_button).performClick()
        // The menu opens in its own window outside the activity's decor, so the window roots are
        // read from WindowManagerGlobal's mViews by reflection and the last one is searched.
        val roots = ReflectionHelpers.getField<List<View>>(ReflectionHelpers.callStaticMethod(Class.forName("android.view.WindowManagerGlobal"), "getInstance"), "mViews")
        var list: ListView? = null
        waitFor("the menu") { views(roots.last()).filterIsInstance<ListView>().firstOrNull().also { list = it } != null }
        assertEquals("Remove", list!!.adapter.getItem(0).toString())
        // Clicking entry 0, "Remove", unfollows the feed.
        list!!.performItemClick(null, 0, 0)
        waitFor("the feed removed") { !user.isFollowing(feed) }
    }

    companion object {
        const val TECH = "flipboard/topic%2Ftechnology"
        const val SPACE = "flipboard/topic%2Fspace"
        const val SCIENCE = "flipboard/topic%2Fscience"
        const val DESIGN = "flipboard/topic%2Fdesign"
        const val GUIDE = "flipboard/magazine%2Fm-guide"
        const val SECRET = "flipboard/magazine%2Fm-secret"
        const val TITLE = "Chips that learn while they sleep"
    }
}
