/*
 * Tests single section components outside a full section page: the story roundup adapter, the
 * auto-scrolling card carousel, the avatar row, badge drawing, the pull-to-refresh header, the
 * similar-article handler, gallery grouping, FlipAttribution parceling, the board-creation Rx
 * chain, the login handler and the action bar observer. Many tests build a bare FlipboardActivity
 * lazily, set a component as its content, and check texts, started intents and "usage" log lines.
 * JSON fixtures are parsed with a plain Gson into the app's model classes.
 */
package flipboard.gui.section

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.commentary.FlipAttribution
import com.flipboard.data.models.ValidSectionLink
import com.google.gson.Gson
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.section.item.CardCarouselPager
import flipboard.model.ConfigSection
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.RemoteConfig
import flipboard.service.Section
import flipboard.testing.AppTest
import login.LoginResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.net.URL
import java.time.Duration

class SectionPiecesTest : AppTest() {
    private val gson = Gson()
    /**
     * lazy, so tests that never touch it (gallery, parcel) build no activity, and a test that does
     * gets the same instance each time.
     */
    private val activity by lazy { Robolectric.buildActivity(FlipboardActivity::class.java).setup().get() }
    private inline fun <reified T> parse(json: String): T = gson.fromJson(json, T::class.java)
    private fun opened() = shadowOf(activity).nextStartedActivity
    /**
     * Messages logged under the "usage" tag that start with an event name, such as
     * "item.tap_item".
     */
    private fun usage(what: String) = ShadowLog.getLogsForTag("usage").map { it.msg }.filter { it.startsWith(what) }

    @Test
    fun storyRoundupListsStoriesAndOpensTheTappedOne() {
        // r1's attribution comes from its author link "Weekly" rather than authorDisplayName. r2's
        // link title is an image URL, and its row shows the source domain instead.
        val items = parse<Array<FeedItem>>("""[{"id":"r1","type":"post","title":"<b>First</b>","sourceURL":"https://a.example/1","authorDisplayName":"Daily",
            "sectionLinks":[{"type":"author","title":"Weekly"}]},{"id":"r2","type":"post","title":"Second","sourceURL":"https://b.example/2",
            "sourceDomain":"b.example","sectionLinks":[{"type":"author","title":"https://cdn.flipboard.com/a.png"}]}]""").toList()
        val section = Section("flipboard/topic%2Froundup", null, "Roundup", emptyList(), null)
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity); adapter = StoryRoundupAdapter(activity, section, items) }
        activity.setContentView(list)
        // Two stories make three rows, because a "Related stories" header sits at index 0.
        waitFor("the rows") { list.childCount == 3 }
        assertEquals(listOf("Related stories", "First", "Weekly", "Second", "b.example"), texts(list))
        // Child 2 is the second story. Its intent carries r2's id and URL with position 2, and the
        // tap is logged with position=2.
        list.getChildAt(2).performClick()
        val intent = opened()
        assertEquals(listOf("r2", "https://b.example/2", 2), listOf(intent.getStringExtra("extra_item_id"), intent.dataString, intent.getIntExtra("position_in_round_up_item_carousel", 0)))
        assertTrue(usage("item.tap_item").single().contains("position=2"))
    }

    @Test
    fun carouselScrollsOnItsOwnWrapsAroundAndOpensCards() {
        val cards = parse<Array<ConfigSection>>("""[{"remoteid":"flipboard/topic%2Fa","title":"A"},{"remoteid":"flipboard/topic%2Fb","title":"B"},
            {"remoteid":"flipboard/topic%2Fc","title":"C"}]""").toList()
        val pager = CardCarouselPager(activity).apply { setCardSections(cards) }
        activity.setContentView(pager)
        val seen = ArrayList<Int>()
        val xs = ArrayList<Int>()
        // 300 steps of 50 ms simulate 15 s. seen records each change of currentItem, so the
        // carousel goes 1, 2, 3, 4 and then back to 1.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            pager.computeScroll() // as each drawn frame does
            if (seen.lastOrNull() != pager.currentItem) seen += pager.currentItem
            // scrollX is sampled from the step where the item turns 2 until the next change, that
            // is, during the first scroll and while it rests.
            if (seen.size == 2) xs += pager.scrollX
        }
        assertEquals(listOf(1, 2, 3, 4, 1), seen)
        // The swapped-in scroller takes three times ViewPager's 200 ms for a page.
        assertTrue(xs[4] in 1 until xs.last())
        (0 until pager.childCount).map { pager.getChildAt(it) }.first { it.findViewById<TextView>(R.id.card_title).text == "B" }.performClick()
        assertEquals("flipboard/topic%2Fb", opened().getStringExtra("extra_section_id"))
    }

    @Test
    fun avatarRowShowsStatusAuthorsAndOpensTheirSections() {
        // Builds a status with an avatar and a profile author link for user n.
        val status = { n: Int -> """{"id":"s$n","type":"status","authorImage":{"smallURL":"http://a/$n.png"},"sectionLinks":[{"type":"author","feedType":"profile","remoteid":"u$n","title":"U$n"}]}""" }
        // Among s1, a post, s9 (a status with no avatar or link) and s2, only s1 and s2 give
        // avatars, hence the label "2 people".
        val items = parse<Array<FeedItem>>("[${status(1)},{\"id\":\"p\",\"type\":\"post\"},{\"id\":\"s9\",\"type\":\"status\"},${status(2)}]").toList()
        val row = FeedSectionAvatarRow(activity).apply { setItems(items); setPadding(0, 20, 0, 20) }
        activity.setContentView(row)
        settle(100)
        assertEquals(listOf("2 people"), texts(row))
        val children = (0 until row.childCount).map { row.getChildAt(it) }
        val label = children.single { it is TextView }
        val avatars = children.filterIsInstance<ImageView>()
        // Inside the padding, the label sits below the avatars.
        assertTrue(avatars[0].top == 20 && label.top >= avatars[0].bottom && label.bottom <= row.height - 20)
        // The second avatar opens u2's section.
        avatars.apply { assertEquals(2, size) }[1].performClick()
        assertEquals("u2", opened().getStringExtra("extra_section_id"))
    }

    @Test
    fun badgeAndPullToRefreshPage() {
        // On a 20×16 badge, the fill circle sits at (10, 8) with radius (16 − stroke)/2, so the
        // ring fits the shorter side. Fill is the primary color and ring is white.
        val badge = NotificationBadgeView(activity, Robolectric.buildAttributeSet().build()).apply { layout(0, 0, 20, 16) }
        val canvas = Canvas(Bitmap.createBitmap(20, 16, Bitmap.Config.ARGB_8888))
        badge.draw(canvas)
        val stroke = activity.resources.getDimensionPixelSize(R.dimen.activity_circle_stroke_width)
        val (fill, ring) = (0..1).map { shadowOf(canvas).getDrawnCircle(it) }
        assertEquals(listOf(10f, 8f, (16f - stroke) / 2), listOf(fill.centerX, fill.centerY, fill.radius))
        assertEquals(listOf(activity.getColor(R.color.primary_color), Color.WHITE), listOf(fill.paint.color, ring.paint.color))

        val page = LayoutInflater.from(activity).inflate(R.layout.pull_to_refresh, null) as PullToRefreshPage
        val arrow = page.findViewById<ImageView>(R.id.arrow)
        page.setWillRefresh(true)
        // A repeated true leaves the arrow at 180 rather than turning it again; settle lets the
        // rotation finish.
        page.setWillRefresh(true)
        settle(500)
        assertEquals(listOf("Release to refresh", 180f), listOf(page.textView.text.toString(), arrow.rotation))
        page.setWillRefresh(false)
        settle(500)
        assertEquals(listOf("Pull to refresh", 0f), listOf(page.textView.text.toString(), arrow.rotation))
    }

    @Test
    fun similarArticleInsertsRelatedStoriesNotYetInTheSection() {
        // Each read item links to science's more stories. The section already holds an item with
        // sciencedaily.example/s1, and s1 is never inserted.
        val read = { n: Int -> parse<FeedItem>("""{"id":"read$n","type":"post","sectionLinks":[{"type":"moreStories","remoteid":"flipboard/topic%2Fscience"}]}""") }
        val section = Section("flipboard/topic%2Ftechnology", null, "Tech", listOf(parse("""{"id":"x","type":"post","sourceURL":"https://sciencedaily.example/s1"}""")), null)
        section.meta.adHints = listOf(mutableMapOf<String, Any>("kvs" to mapOf("source_domains" to listOf("a.example"))))
        val inserted = ArrayList<FeedItem>()
        val handler = SimilarArticleHandler(section) { inserted += it }
        // The handler's insert delay comes from remote config and must read 2 s before the reads
        // start.
        waitFor("the remote config") { RemoteConfig.instance().similarArticleDelaySeconds == 2L }
        handler.tryInsertSimilarArticle(read(1))
        waitFor("a related story") { inserted.size == 1 }
        handler.tryInsertSimilarArticle(read(2))
        waitFor("a second related story") { inserted.size == 2 }
        // Each read inserts one story, s2 and then s3. They are also recorded as the section's
        // added items, and sciencedaily.example is appended to the ad hints' source_domains after
        // a.example.
        assertEquals(listOf("s2", "s3"), inserted.map { it.id })
        assertEquals(inserted, section.addedItems)
        assertEquals(listOf("a.example", "sciencedaily.example"), (section.meta.adHints[0]["kvs"] as Map<*, *>)["source_domains"])
        handler.tryInsertSimilarArticle(read(3))
        // The third read is cancelled, and a 3 s settle, longer than the 2 s delay, adds nothing.
        handler.cancelPending(true)
        settle(3000)
        assertEquals(2, inserted.size)
    }

    @Test
    fun galleryImagesBecomeAlbums() {
        // Builds the customizer JSON that gives an item a gallery key, a three-box layout and its
        // box index.
        val hints = { key: String, box: Int -> """"customizer":{"customizations":{"itemRenderHints":{$key,"galleryLayout":["a","b","c"],"galleryLayoutBoxIndex":$box}}}""" }
        val group = parse<FeedItem>("""{"type":"group","items":[{"id":"i1","type":"image",${hints("\"galleryId\":\"g\"", 0)}},{"id":"p","type":"post"},
            {"id":"i2","type":"image",${hints("\"galleryId\":\"g\",\"galleryTitle\":\"T\"", 1)}},{"id":"i3","type":"image",${hints("\"galleryTitle\":\"T\"", 2)}},
            {"id":"p2","type":"post",${hints("\"galleryId\":\"g\"", 0)}},{"id":"v","type":"video","h264URL":"http://v/1.mp4"}]}""")
        groupGalleryItems(group)
        val out = group.items!!
        // i1 and i2 share galleryId g and become one album, i3 with only a title becomes its own
        // album, and the video takes its URL from h264URL. p2 is not among the four outputs.
        assertEquals(listOf("album", "post", "album", "video"), out.map { it.type })
        assertEquals(listOf("i1", "i2"), out[0].items!!.map { it.id })
        // Each grouped image keeps only its own box of the layout: box 0 gives ["a"] and box 1
        // gives ["b"].
        assertEquals(listOf(listOf("a"), listOf("b")), out[0].items!!.map { it.customizer!!.customizations.itemRenderHints.galleryLayout })
        assertEquals(listOf("i3"), out[2].items!!.map { it.id })
        assertEquals("http://v/1.mp4", out[3].videoUrl)
    }

    @Test
    fun flipAttributionSurvivesAParcel() {
        val link = ValidSectionLink("flipboard/magazine%2Fm", "magazine", "Mag", "flipboard", null, null, null)
        for (a in listOf(FlipAttribution("Nice", listOf(link), "Ada", "http://a", "Mag", 1234L, true, false),
            FlipAttribution(null, null, null, null, null, null, false, true), FlipAttribution("x", emptyList(), null, null, null, 0L, true, true))) {
            val parcel = android.os.Parcel.obtain()
            a.writeToParcel(parcel, 0)
            // An int is written after the attribution and must read back as 42, so
            // createFromParcel consumes exactly what writeToParcel wrote. The cases cover all
            // fields null and an empty link list.
            parcel.writeInt(42)
            parcel.setDataPosition(0)
            assertEquals(a, FlipAttribution.CREATOR.createFromParcel(parcel))
            assertEquals(42, parcel.readInt())
        }
    }

    @Test
    fun boardPipelineCreatesFollowsAndAssociatesABoard() {
        val flap = FlipboardManager.instance.flap
        waitFor("the user's sections") { FlipboardManager.instance.user.sections.isNotEmpty() }
        val magazine = Section("flipboard/magazine%2Fm-design", null, "Design", emptyList(), null)
        val results = ArrayList<Int>()
        // As a caller chains them: create, take the board, follow and associate it; errors are tracked.
        flap.createBoardFromTopic("Space board", "flipboard/topic%2Fspace", emptyList()).map(ToFirstSectionFunction())
            .flatMap(CreateBoardFunction(magazine, "flipboard/topic%2Fspace")).subscribe({ results += it }, BoardCreateErrorHandler())
        waitFor("the board") { results.isNotEmpty() }
        val board = FlipboardManager.instance.user.sections.first { it.title == "Space board" }
        assertEquals(listOf(1), results)
        assertTrue(URL("${server.baseUrl}v1/flipboard/boards/1001?boardIds=${board.boardId}").readText().contains("\"magazines\":[\"flipboard/magazine%2Fm-design\"]"))
        assertTrue(usage("board.create").single().contains("success=1"))
        assertTrue(usage("magazine.associate_board").single().contains("success=1"))
        // Asking for board "none" fails inside the chain, and the error handler logs a second
        // board.create with success=0.
        flap.getBoardsByIds("none").map(ToFirstSectionFunction()).subscribe({}, BoardCreateErrorHandler())
        waitFor("the failed create") { usage("board.create").size == 2 }
        assertTrue(usage("board.create")[1].contains("success=0"))
    }

    @Test
    fun loginResultsAndCommentaryCountsReachTheirListeners() {
        var logins = 0
        // Only a successful result reaches the callback, so the count ends at 1; a null callback
        // takes a result without error.
        LoginResultHandler { logins++ }.apply { invoke(LoginResult(false)); invoke(LoginResult(true)) }
        LoginResultHandler(null).invoke(LoginResult(true))
        assertEquals(1, logins)

        val bar = ItemActionBar(activity, Robolectric.buildAttributeSet().build())
        val item = parse<FeedItem>("""{"id":"c","type":"post","commentary":{"likeCount":7,"commentCount":3,"shareCount":2}}""")
        // The counts start from another thread, so they are polled rather than read at once; the
        // like count 7 arrives along with comments 3 and flips 2.
        Thread { ItemActionBarObserver(bar).onCommentaryChanged(item) }.start() // reported off the main thread
        val states = bar.findViewById<CoreActionsBar>(R.id.action_bar).coreActionStates
        waitFor("the counts") { states.likeState.count == 7 }
        assertEquals(listOf(3, 2), listOf(states.commentState.count, states.flipState.count))
    }
}
