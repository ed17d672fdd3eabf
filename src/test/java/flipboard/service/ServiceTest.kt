/*
 * Drives Section fetching, section follows and the service-login callback against the HTTP server
 * that AppTest starts for each test. fetch() subscribes to a section's event bus before starting a
 * fetch, then runs the main looper until a FetchEnded event arrives, and returns every event seen.
 * The tests then read the section's items and flags. Server-side writes land asynchronously, so
 * those checks poll.
 */
package flipboard.service

import flipboard.activities.FlipboardActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.gui.section.FranchiseArgs
import flipboard.model.TocSection
import flipboard.service.Section.SectionItemEvent.FetchEnded
import flipboard.service.Section.SectionItemEvent.FetchTriggered
import flipboard.testing.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class ServiceTest : AppTest() {
    /**
     * Remote ids carry the slash URL-encoded as %2F.
     */
    private val science = "flipboard/topic%2Fscience"
    private val manager get() = FlipboardManager.instance

    /** Runs a fetch of [section] to its end; the events it posted. */
    private fun fetch(section: Section, more: Boolean = false): List<Section.SectionItemEvent> {
        val events = ArrayList<Section.SectionItemEvent>()
        // Subscribing before the fetch starts keeps the FetchTriggered event from being missed.
        section.itemEventBus.events().subscribe { events.add(it) }
        if (more) fetchMore(section, false) else fetchNew(section, false, false)
        // Any FetchEnded ends the wait, successful or not, and waitFor fails the test once its
        // timeout passes.
        waitFor("the fetch of ${section.remoteId}") { events.any { it is FetchEnded } }
        return events
    }

    /**
     * Built directly from a TocSection, so the section is not added to the user's list, unlike a
     * section made with findOrCreateSection.
     */
    private fun section(id: String) = Section(TocSection(id, "topic", null, "flipboard", null, null))

    /**
     * A non-empty section list is taken as the sign that the user's state has arrived.
     */
    private fun synced(): User = manager.user.also { user -> waitFor("the user's sync") { user.sections.isNotEmpty() } }

    @Test
    fun sectionFillsFromTheServerThroughFetchMoreAndFetchNew() {
        val section = section(science)
        val events = fetch(section, more = true)
        // The first event is expected to be a trigger marked as a more-fetch, and the second a
        // successful end.
        assertTrue(events[0] is FetchTriggered && events[0].isMore && (events[1] as FetchEnded).success)
        assertEquals(listOf("s1", "s2", "s3", "s4", "s5"), section.items.map { it.id })
        assertEquals("Science" to true, section.title to section.isEOF)
        // At EOF, fetchMore is expected to start nothing, so isFetching is already false right
        // after the call.
        fetchMore(section, false)
        assertFalse("nothing is asked past the end", section.isFetching)
        // fetchNew's trigger is not a more-fetch, and the refresh replaces the items rather than
        // adding to them, so the count stays at 5.
        assertFalse((fetch(section)[0] as FetchTriggered).isMore)
        assertEquals(5, section.items.size)
    }

    @Test
    fun fetchedItemsKnowTheirSectionSoAFranchiseIsFoundAgain() {
        val tech = manager.user.findOrCreateSection("flipboard/topic%2Ftechnology", "topic", null, "flipboard", null, false)
        fetch(tech)
        val picks = tech.findItem("t8")!!
        // The group t8 and each of its children are expected to carry the section's remote id.
        assertTrue((listOf(picks) + picks.items).all { it.sectionID == tech.remoteId })
        // The bundle round trip is expected to return the very item the section holds, not a
        // parsed copy.
        assertSame(picks, FranchiseArgs.fromBundle(FranchiseArgs(picks).toBundle())!!.feedItem)
    }

    @Test
    fun failedFetchIsLoggedAndEnds() {
        // An empty remote id makes the fetch fail, and the log message below is matched exactly.
        val section = section("")
        assertFalse((fetch(section).last() as FetchEnded).success)
        assertFalse(section.isFetching)
        assertTrue(ShadowLog.getLogsForTag("ErrorReporter").any { it.msg == "fetch " })
    }

    @Test
    fun followedSectionIsSavedOnTheServer() {
        val user = synced()
        // Each call reads the follows from the server's user state, blocking, so each poll sees
        // the server's current list.
        fun saved() = manager.flap.getUserState(null).blockingFirst().tocSections.map { it.remoteid }
        val section = user.findOrCreateSection(science, "topic", "Science", "flipboard", null, true)
        // The follow shows locally at once, while the server only catches up later, hence the
        // polling below.
        assertTrue(user.isFollowing(section))
        waitFor("the follow on the server") { science in saved() }
        user.unfollowSection(section, true, "test", null, null)
        waitFor("the unfollow on the server") { science !in saved() }
    }

    @Test
    fun serviceLoginCallbackStartsTheServiceLogin() {
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        // Only getActivity is overridden, so the login is launched from the built activity.
        object : ServiceLoginCallback() {
            override fun getActivity() = activity
        }.launchServiceLogin("mastodon", "test")
        // Lets the main looper run for 100 ms of real time before the started activity is read.
        settle(100)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ServiceLoginActivity::class.java.name, intent.component?.className)
        assertEquals("mastodon", intent.getStringExtra("service"))
    }
}
