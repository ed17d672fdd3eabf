/*
 * Robolectric tests that launch SectionActivity on seeded sections of the AppTest server. They
 * drive its FlipView pager with flips, clicks, synthetic touches and toolbar menu picks, then
 * check pages, headers, started intents and server state. start() waits for the user's sync, then
 * launch() builds the activity and waits for the first loaded page. Later waits go through
 * until(), which runs the pager's scroll step before each check because no frames are drawn.
 * page() is the SectionPage at the pager's own window position, and pageCount leaves two adapter
 * pages out of the count.
 */
package flipboard.activities

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import flipboard.app.R
import flipboard.flip.FlipView
import flipboard.gui.section.LoadingSectionView
import flipboard.gui.section.PullToRefreshPage
import flipboard.gui.section.SectionPage
import flipboard.gui.section.SectionScrubber
import flipboard.gui.section.item.AdItemView
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.social.IntentShareActivity
import flipboard.testing.AppTest
import java.net.URL
import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

class SectionFeedTest : AppTest() {
    private val mgr get() = FlipboardManager.instance
    private val user get() = mgr.user
    /**
     * Both are replaced by each launch, so one test can open several sections in turn.
     */
    private lateinit var activity: SectionActivity
    private lateinit var pager: FlipView

    /**
     * Window coordinates as a list, so two views' positions can be compared with ==.
     */
    private fun loc(v: View) = IntArray(2).also { v.getLocationInWindow(it) }.toList()

    /** Opens the section's screen once the user is synced; [origin] is the section whose link opened it. */
    private fun start(id: String?, pagerId: Int = R.id.section_page_pager, origin: String? = null) {
        // Requires a synced account with magazines before launching, so lookups and menus see the
        // user's state. A null id opens the launcher's default section.
        waitFor("sync") { !user.isAnonymous() && user.magazines.isNotEmpty() }
        launch(Intent().putExtra(SectionActivity.EXTRA_SECTION_ID, id).putExtra(SectionActivity.EXTRA_ORIGIN_SECTION_ID, origin), pagerId)
    }

    private fun launch(intent: Intent, pagerId: Int = R.id.section_page_pager) {
        activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        pager = activity.findViewById(pagerId)
        // A page counts as loaded once it has items and its section has stopped fetching.
        until("the first page") { page()?.let { it.items.isNotEmpty() && !it.section.isFetching } == true }
    }

    /** Lets the main thread run until [done] holds, scrolling the pager as its frames would (no drawing here). */
    private fun until(what: String, done: () -> Boolean) = waitFor(what) { pager.computeScroll(); done() }

    /** The page on screen. */
    private fun page(): SectionPage? = views(pager).filterIsInstance<SectionPage>().firstOrNull { it.isShown && loc(it) == loc(pager) }
    /**
     * Two of the adapter's pages are not counted. With no adapter, 2 - 2 gives 0.
     */
    private val pageCount get() = (pager.adapter?.count ?: 2) - 2

    private fun flip(index: Int) {
        // The flip is animated. The wait needs the target index, an idle flip state and a page at
        // the pager's position.
        pager.flipToPage(index, true)
        until("page $index") { pager.currentPageIndex == index && pager.flipState == FlipView.State.IDLE && page() != null }
    }

    /**
     * Fails outright when the page has no header or toolbar.
     */
    private fun toolbar() = page()!!.headerView!!.toolbar!!
    /**
     * Titles of the visible rows, in menu order.
     */
    private fun menu() = toolbar().menu.let { m -> (0 until m.size()).map { m.getItem(it) }.filter { it.isVisible }.map { it.title.toString() } }

    /** Picks the toolbar menu row whose title starts with [title]. */
    private fun pick(title: String) {
        val m = toolbar().menu
        // Matches on a prefix, so rows with longer titles such as "Layout density: Normal" or
        // "Follow Grace Hopper" can be picked by their start. The first visible match wins.
        m.performIdentifierAction((0 until m.size()).map { m.getItem(it) }.first { it.isVisible && it.title!!.startsWith(title) }.itemId, 0)
        // Lets work posted by the action run before the next check.
        settle(300)
    }

    /**
     * Each call takes the next started intent off the shadow's queue, so every check must read the
     * intent its own pick started.
     */
    private fun started(): Intent = shadowOf(activity).nextStartedActivity
    /**
     * Empty when no dialog is showing.
     */
    private fun dialogTexts() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { texts(it) }.orEmpty()
    /**
     * User 1001's follow state on the server, read as raw text.
     */
    private fun follows() = URL("${server.baseUrl}v1/social/getState/1001").readText()

    /** Drags a finger down the pager from [fromY] to [toY], running [beforeUp] before lifting it. */
    private fun drag(fromY: Float, toY: Float, beforeUp: () -> Unit) {
        // One down time is shared by all events of the gesture.
        val t = SystemClock.uptimeMillis()
        // x is the pager's middle. Each event is recycled once dispatched.
        fun send(action: Int, y: Float, dt: Long) = MotionEvent.obtain(t, t + dt, action, pager.width / 2f, y, 0).also { pager.dispatchTouchEvent(it); it.recycle() }
        send(MotionEvent.ACTION_DOWN, fromY, 0)
        // Ten moves 30 ms apart split the drag evenly. From 100 to 900 they land at 180, 260, up
        // to 900.
        for (i in 1..10) send(MotionEvent.ACTION_MOVE, fromY + (toY - fromY) * i / 10, i * 30L)
        // Runs while the finger is still down, so it can read the label of the pulled state.
        beforeUp()
        send(MotionEvent.ACTION_UP, toY, 330)
    }

    @Test
    fun launcherFlipsThroughItsSectionOnAPhoneAndBackReturnsToTheTop() {
        start(null) // the launcher: no section named, so the default section (Technology) opens
        assertEquals(FlipView.Orientation.VERTICAL, pager.orientation)
        // The default section fills seven section pages.
        assertEquals(7, pageCount)
        assertEquals("Chips that learn while they sleep", texts(page()!!)[0])
        flip(1)
        assertEquals("How a keyboard is made", texts(page()!!)[0])
        flip(6)
        assertTrue(texts(page()!!).contains("Keyboards for one hand"))
        // The first back press away from the top returns to page 0 without finishing.
        activity.onBackPressed()
        until("back at the top") { pager.currentPageIndex == 0 && page()?.items?.first()?.id == "t1" }
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    @Config(qualifiers = "sw720dp-w1024dp-h720dp-land-mdpi")
    fun tabletFlipsSidewaysAndTheScrubberFollowsAndJumps() {
        start(TECH, pagerId = R.id.section_view_flipview)
        assertEquals(FlipView.Orientation.HORIZONTAL, pager.orientation)
        val scrubber = activity.findViewById<SectionScrubber>(R.id.section_scrubber)
        // Takes the scrubber's first two TextViews as the first- and last-page labels.
        val (first, last) = views(scrubber).filterIsInstance<TextView>()
        val seekBar = views(scrubber).filterIsInstance<SeekBar>().single()
        assertEquals(listOf("1", "$pageCount"), listOf(first.text.toString(), last.text.toString()))
        last.performClick()
        until("the last page") { pager.currentPageIndex == pageCount - 1 && seekBar.progress == pageCount - 1 }
        flip(1)
        assertEquals(1, seekBar.progress)
        // x of page index 3 on the seek bar's track: left padding plus 3/(pageCount - 1) of the
        // track width. With pageCount 7 that is half the track.
        val x = seekBar.paddingLeft + (seekBar.width - seekBar.paddingLeft - seekBar.paddingRight) * 3f / (pageCount - 1)
        // A single DOWN at that x is enough for the bar to jump and the pager to follow.
        MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, seekBar.height / 2f, 0).also { seekBar.dispatchTouchEvent(it) }
        until("the scrubbed page") { pager.currentPageIndex == 3 }
        first.performClick()
        until("the first page") { pager.currentPageIndex == 0 && page() != null }
        // A tablet's layout density is fixed: the toolbar offers no density row.
        assertEquals(listOf("Share", "Search", "Refresh", "View site"), menu())
    }

    @Test
    fun pullingDownAtTheTopRefreshesTheSection() {
        start(SCIENCE)
        // Posts a new message into Science as user 1001 on the server, so the refresh has a new
        // top story.
        URL("${server.baseUrl}v1/social/compose/1001?sectionid=${URLEncoder.encode(SCIENCE, "UTF-8")}&message=Fresh+from+the+lab").readText()
        // The pull header above the first page, found by its resting label.
        val header = views(pager).filterIsInstance<PullToRefreshPage>().single { "Pull to refresh" in texts(it) }
        // Drags down to 80% of the pager height. The label must read Release before the finger
        // lifts.
        drag(100f, pager.height * 0.8f) { assertEquals("Release to refresh", header.textView.text.toString()) }
        until("the new story on top") { pager.currentPageIndex == 0 && page()?.items?.first()?.text == "Fresh from the lab" }
        assertEquals("Fresh from the lab", texts(page()!!)[0])
    }

    @Test
    fun flippingToTheEndLoadsTheNextPageOfItems() {
        start(SPACE)
        val pages = { views(pager).filterIsInstance<SectionPage>() }
        // Before the end is reached, the last pager page is a loading page and the next batch is
        // absent.
        assertTrue(pages().last() is LoadingSectionView)
        assertFalse(pages().any { "Gardening on the space station" in texts(it) })
        // Reaching the last page starts the fetch of the next items.
        flip(pageCount - 1)
        until("the next items") { pages().any { "Gardening on the space station" in texts(it) } }
        // After the final batch the loading page goes away and the section reports EOF.
        until("the end of the feed") { pages().none { it is LoadingSectionView } }
        assertTrue(user.findSection(SPACE)!!.isEOF)
        // Past the last page, the next-article footer.
        flip(pageCount - 1)
        val footer = views(pager).filterIsInstance<PullToRefreshPage>().single { "Pull for more stories" in texts(it) }
        // An upward drag from low on the pager onto the footer.
        drag(pager.height * 0.8f, 100f) { assertEquals("Release for more stories", footer.textView.text.toString()) }
    }

    @Test
    fun fullPageAdFromTheAdServerIsCountedAndOpensItsLink() {
        start(OSS)
        until("the ad page") { views(pager).any { it is AdItemView } }
        // first{} flips page by page from 0 and stops at the first page that shows the ad view.
        // The outer flip to that same index then only re-waits.
        flip((0 until pageCount).first { flip(it); views(page()!!).any { v -> v is AdItemView } })
        // The ad's display is reported to the server once the ad is shown.
        until("the ad's display counted") { server.adEvents.any { it["event"].asString == "display" } }
        assertEquals("A desk lamp that follows the sun", texts(page()!!)[0])
        views(page()!!).first { it is AdItemView }.performClick()
        // Tapping the ad starts a view of its link.
        assertEquals("https://shop.example/lamp", started().dataString)
        until("the ad's click counted") { server.adEvents.any { it["event"].asString == "click" } }
    }

    @Test
    fun pageHeadersFollowTheSectionKind() {
        start(TECH)
        flip(3)
        // The header texts serve as the failure message.
        assertTrue(texts(page()!!.headerView!!).toString(), "Editors' picks" in texts(page()!!.headerView!!))
        start(MAG)
        // The magazine's first page has no toolbar in its header, while page 1 does.
        assertNull(page()!!.headerView?.toolbar)
        flip(1)
        assertTrue("Good Design" in texts(toolbar()))
        // A bare user id opens that user's profile section.
        start("1002")
        assertEquals("Grace Hopper", page()!!.headerView!!.findViewById<TextView>(R.id.section_header_headline).text.toString())
        // A magazine's header lists its sections; one opened from there is shown as one of them.
        start(GUIDE)
        views(page()!!).first { it is TextView && it.text.toString() == "Technology" }.performClick()
        // Replays the intent started by the tap as a new launch.
        launch(started())
        flip(1)
        val link = page()!!.headerView!!.findViewById<TextView>(R.id.section_header_title)
        assertEquals("Reading Guide: Technology", link.text.toString())
        assertNull(page()!!.headerView!!.toolbar)
        link.performClick()
        // Tapping the header title opens a dialog listing the magazine.
        until("the magazine's switcher") { "Reading Guide" in dialogTexts() }
    }

    @Test
    fun contributorsRowOfAFollowedMagazineListsItsContributors() {
        start(GUIDE)
        flip(1)
        // Matched by prefix.
        pick("Contributors")
        until("the contributors") { dialogTexts().containsAll(listOf("Contributors", "The Editors", "Grace Hopper")) }
    }

    @Test
    fun toolbarMenuRowsReachTheirActions() {
        start(TECH)
        flip(pageCount - 1)
        // On the last page the menu includes Back to top and the density row.
        assertEquals(listOf("Share", "Search", "Back to top", "Refresh", "View site", "Layout density: Normal"), menu())
        pick("Share")
        // Share goes through IntentShareActivity with the section's site URL as the text.
        started().let { assertEquals(IntentShareActivity::class.java.name, it.component!!.className); assertEquals("https://technology.example", it.getStringExtra(Intent.EXTRA_TEXT)) }
        pick("View site")
        assertEquals("https://technology.example", started().dataString)
        pick("Layout density")
        started().let {
            assertEquals(SettingsDensityActivity::class.java.name, it.component!!.className)
            assertEquals(TECH, it.getStringExtra("extra_section_id"))
        }
        pick("Search")
        until("the search sheet") { activity.supportFragmentManager.findFragmentByTag("search") != null }
        var refreshes = 0
        // Counts only refresh completions, not load-more fetches, so the one Refresh must give
        // exactly 1. It subscribes before the pick so the event isn't missed.
        user.findSection(TECH)!!.itemEventBus.events().subscribe { if (it is Section.SectionItemEvent.FetchEnded && !it.isMore) refreshes++ }
        pick("Refresh")
        until("refreshed") { refreshes == 1 }
        pick("Back to top")
        until("the first page") { pager.currentPageIndex == 0 && page()?.items?.first()?.id == "t1" }
        // Back on page 0, the Back to top row is hidden.
        assertFalse("Back to top" in menu())
    }

    @Test
    fun magazineAndProfileToolbarsComposeShowDetailsFollowAndOpenTheProfile() {
        // A debug build adds the section details row.
        mgr.appContext.applicationInfo.flags = mgr.appContext.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        start(MAG)
        flip(1)
        // The debug flag adds the final Section details row.
        assertEquals(listOf("Share", "Compose", "Search", "Back to top", "Refresh", "Layout density: Normal", "Personalize", "Section details"), menu())
        // Compose starts ShareActivity for this magazine.
        pick("Compose")
        started().let {
            assertEquals(ShareActivity::class.java.name, it.component!!.className)
            assertEquals(MAG, it.getStringExtra("extra_section_id"))
        }
        pick("Section details")
        until("the details sheet") { activity.supportFragmentManager.findFragmentByTag("Magazine Info") != null }
        pick("Personalize")
        until("the switcher") { "Good Design" in dialogTexts() }

        // Opened from a link in Technology, the profile's rows are about the profile.
        start("1002", origin = TECH)
        assertTrue(menu().containsAll(listOf("Follow Grace Hopper", "View profile")))
        pick("Follow Grace Hopper")
        // The follow is confirmed by the profile's remoteid entry in the server state.
        waitFor("the follow saved") { "\"remoteid\":\"1002\"" in follows() }
        pick("View profile")
        assertEquals("1002", started().getStringExtra(SectionActivity.EXTRA_SECTION_ID))
    }

    @Test
    fun followButtonFollowsAndOwnSectionsGetPersonalizeInstead() {
        start(SCIENCE)
        val follow = toolbar().findViewById<TextView>(R.id.toolbar_follow_button)
        // Visibility and label are checked together, before and after the follow.
        assertEquals(listOf(View.VISIBLE, "Follow"), listOf(follow.visibility, follow.text.toString()))
        follow.performClick()
        waitFor("the follow saved") { SCIENCE in follows() }
        // The label changes once the server has the follow.
        assertEquals("Following", follow.text.toString())
        start(BOARD)
        // On the user's own board the follow button is gone and personalize takes its place.
        until("personalize in place of follow") { toolbar().findViewById<View>(R.id.toolbar_follow_button).visibility == View.GONE }
        toolbar().findViewById<View>(R.id.toolbar_personalize_button).performClick()
        until("the board's switcher") { "My tech and science" in dialogTexts() }
    }

    @Test
    fun mastheadOpensTheSwitcherOrTheBoardMenu() {
        start(TECH)
        toolbar().findViewById<View>(R.id.header_drop_arrow).performClick()
        // The switcher is recognised by a row ending in "followers".
        until("the switcher") { dialogTexts().any { it.endsWith("followers") } }
        start(BOARD)
        toolbar().titleView!!.performClick()
        // On a board, the title opens a menu that offers Add sources.
        until("the board menu") { "Add sources" in dialogTexts() }
    }

    companion object {
        const val TECH = "flipboard/topic%2Ftechnology"
        const val SCIENCE = "flipboard/topic%2Fscience"
        const val SPACE = "flipboard/topic%2Fspace"
        const val MAG = "flipboard/magazine%2Fm-design"
        const val BOARD = "flipboard/board%2Fb-1"
        const val GUIDE = "flipboard/magazine%2Fm-guide"
        const val OSS = "flipboard/topic%2Fopen-source"
    }
}
