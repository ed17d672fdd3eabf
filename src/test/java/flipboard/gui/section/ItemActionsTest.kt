/*
 * Drives a SectionActivity under Robolectric against the test server and checks what each feed
 * item's actions do: the overflow menu, the Compose action bar, the show-less and report dialogs,
 * and taps on the items themselves. The helpers start the activity for a section, find a shown
 * view by flipping the FlipView page by page until one matches, open an item's menu from its more
 * button, and click dialog rows by their label. Results are read back from started intents, the
 * clipboard, toasts, and the server's JSON endpoints or recorded requests. Every test must call
 * start before any helper that touches activity, since activity is lateinit.
 */
package flipboard.gui.section

import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import flipboard.activities.SectionActivity
import flipboard.activities.ShareActivity
import flipboard.app.R
import flipboard.flip.FlipView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.social.IntentShareActivity
import flipboard.testing.AppTest
import java.net.URL
import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ItemActionsTest : AppTest() {
    /**
     * A getter, so each read returns FlipboardManager's current user rather than one captured when
     * the test class was built.
     */
    private val user get() = FlipboardManager.instance.user
    private lateinit var activity: SectionActivity

    /**
     * The path is joined straight after "v1/", so server.baseUrl must end in a slash; the body
     * must parse as a JSON object or asJsonObject throws.
     */
    private fun get(path: String) = JsonParser.parseString(URL("${server.baseUrl}v1/$path").readText()).asJsonObject
    /**
     * The section id is URL-encoded once more on top of its own escaping, so
     * "flipboard/topic%2Ftechnology" is sent as "flipboard%2Ftopic%252Ftechnology"; each returned
     * item is a JSON object.
     */
    private fun feed(id: String) = get("users/updateFeed/1001?nostream=1&sections=${URLEncoder.encode(id, "UTF-8")}")["items"].asJsonArray.map { it.asJsonObject }

    private fun start(sectionId: String = TECH) {
        val intent = Intent().putExtra(SectionActivity.EXTRA_SECTION_ID, sectionId)
        // setup() takes the activity through create, start and resume. The wait holds each test
        // until the user is logged in to mastodon, so every test begins with that account state in
        // place.
        activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        waitFor("the user's accounts") { user.isLoggedIn("mastodon") }
    }


    /** The shown view that [match]es, flipping through the pages for it. */
    private fun find(what: String, match: (View) -> Boolean): View {
        // The pager is looked up once, so this helper must run after start has built the activity
        // it belongs to.
        val pager = activity.findViewById<FlipView>(R.id.section_page_pager)
        var found: View? = null
        waitFor(what) {
            // isShown excludes views on pages that are not on screen, so a match is always
            // something the user could see.
            found = views(activity.window.decorView).firstOrNull { it.isShown && match(it) }
            // Each pass without a match flips one page forward and wraps at the end: with 5 pages
            // at index 4, (4+1)%5 = 0. maxOf(1, …) keeps the modulus non-zero when the adapter is
            // null or empty, where the index stays 0.
            if (found == null) pager.flipToPage((pager.currentPageIndex + 1) % maxOf(1, pager.adapter?.count ?: 0), false)
            found != null
        }
        return found!!
    }

    /**
     * Matches the bar by the id of the item bound to it; the cast cannot fail because the
     * predicate already requires an ItemActionBar.
     */
    private fun bar(id: String) = find("$id's action bar") { it is ItemActionBar && it.item?.id == id } as ItemActionBar
    /**
     * The item view is recognised by a FeedItem tag plus a click listener, so the clickable
     * container is chosen rather than a child that carries the same tag without a listener.
     */
    private fun tapItem(id: String) = find("item $id") { (it.tag as? FeedItem)?.id == id && it.hasOnClickListeners() }.performClick()

    private fun menu(id: String) {
        bar(id).findViewById<View>(R.id.more_button).performClick()
        // The short settle lets the menu dialog come up before dialog() and shown() read
        // ShadowDialog's latest dialog.
        settle(100)
    }

    /**
     * Always the most recently created dialog; it throws if no dialog has been shown or if the
     * dialog has no window.
     */
    private fun dialog() = ShadowDialog.getLatestDialog().window!!.decorView
    private fun shown() = texts(dialog())

    /** Taps the row (or in the row titled [row], the button) labelled [text] of the dialog on top. */
    private fun tap(text: String, row: String? = null) {
        // Only shown TextViews count, so rows hidden by the dialog's current state are never
        // matched.
        val all = views(dialog()).filterIsInstance<TextView>().filter { it.isShown }
        // With a row title, the search is narrowed to the shown descendants of that title's
        // parent. "Less about this", which appears in several rows, therefore resolves to the
        // button in the named row instead of the first one in the dialog.
        val scope = row?.let { r -> views(all.first { it.text.toString() == r }.parent as View).filter { it.isShown } } ?: all
        var v: View = scope.first { (it as? TextView)?.text?.toString() == text }
        // The label itself may lack a listener, so the loop climbs to the nearest clickable
        // ancestor.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        settle(300)
    }

    /**
     * Each call removes and returns the oldest activity start not yet read, or null if none is
     * left, so the calls in a test consume starts in the order they happened.
     */
    private fun started(): Intent = shadowOf(activity).nextStartedActivity

    private fun action(bar: ItemActionBar, label: String): SemanticsNode {
        // Pre-order walk: a node comes before its children, so the first match is the one nearest
        // the root.
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        // The action bar's first child is a Compose root, and the search starts from its root
        // semantics node.
        val root = (bar.findViewById<ViewGroup>(R.id.action_bar).getChildAt(0) as RootForTest).semanticsOwner.rootSemanticsNode
        // The label is a substring test against each content description, so "Like" also matches a
        // description that merely contains that word; the first node in walk order wins.
        return all(root).first { label in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
    }

    /**
     * The node's Text values joined with ", ". For a single count this is just the number, such as
     * "2".
     */
    private fun count(bar: ItemActionBar, label: String) = action(bar, label).config[SemanticsProperties.Text].joinToString()

    private fun click(bar: ItemActionBar, label: String) {
        // Runs the node's OnClick semantics action directly, bypassing touch dispatch; the !!
        // throws if the node has no click lambda.
        action(bar, label).config[SemanticsActions.OnClick].action!!()
        settle(300)
    }

    @Test
    fun overflowMenuOffersWhatTheBarDoesNotAndCopiesOrOpensTheLink() {
        start()
        menu("t1")
        assertEquals(listOf("Show less like this", "Mute circuitweekly.example", "View on web", "Copy link", "Report"), shown())
        tap("Copy link")
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        assertEquals("https://circuitweekly.example/t1", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Link copied", ShadowToast.getTextOfLatestToast())
        menu("t1")
        tap("View on web")
        assertEquals("https://circuitweekly.example/t1", started().dataString)
    }

    @Test
    fun reasonTellsWhyTheItemIsShownAndItsLinksOpenTheirSection() {
        // The reason header must carry exactly one ClickableSpan, since single() throws otherwise.
        // Clicking it starts a SectionActivity for the space topic, checked through the started
        // intent's section id extra.
        start(OSS)
        menu("o2")
        val header = views(dialog()).filterIsInstance<TextView>().first { it.text.startsWith("Popular") }
        val text = header.text as Spanned
        assertEquals("Popular in Space this week", text.toString())
        text.getSpans(0, text.length, ClickableSpan::class.java).single().onClick(header)
        assertEquals("flipboard/topic%2Fspace", started().getStringExtra(SectionActivity.EXTRA_SECTION_ID))
    }

    @Test
    fun showLessUpdatesTheBoardAndSendsNegativeSignals() {
        start()
        menu("t15")
        tap("Show less like this")
        // The shown() check is repeated until the board's rows appear, because the dialog fills in
        // after the tap.
        waitFor("the board's rows") { "Design" in shown() }
        assertEquals(listOf("Because you follow Technology in My tech and science", "Technology", "Less about this", "Design", "Mute", "Less about this",
            "Mute access.example", "Mute", "Done"), shown())
        // Row-scoped taps: "Less about this" in Technology and in Design, then "Mute" in Design,
        // whose row holds both buttons.
        tap("Less about this", row = "Technology")
        tap("Less about this", row = "Design")
        tap("Mute", row = "Design")
        tap("Done")
        // Exactly two negative preferences result: the design topic and t15's URL. They are sorted
        // because the order in which the server records them is not fixed.
        waitFor("the signals") { server.negativePreferences.size == 2 }
        assertEquals(listOf("topic:flipboard/topic%2Fdesign", "url:https://access.example/t15"), server.negativePreferences.map { "${it["type"].asString}:${it["entity"].asString}" }.sorted())
        // A local function, so every call fetches the board afresh and the wait below sees the
        // latest version.
        fun board() = get("flipboard/boards/1001?boardIds=b-1")["results"].asJsonArray[0].asJsonObject
        // Version 4 marks the board update as stored. Afterwards Science is the only subsection
        // left and design sits in the exclusions.
        waitFor("the board updated") { board()["version"].asInt == 4 }
        assertEquals("""[{"type":"topic","feedType":"topic","remoteid":"flipboard/topic%2Fscience","title":"Science","service":"flipboard"}] ["flipboard/topic%2Fdesign"]""",
            "${board()["subsections"]} ${board()["exclusions"]}")
        // The item is also marked hidden in the user's local model, and the confirmation text
        // appears on the activity's own window rather than in the dialog.
        assertTrue(user.isHidden(user.findSection(TECH)!!.findItem("t15")!!))
        assertTrue("Got it. You'll see fewer stories like this." in texts(activity.window.decorView))
    }

    @Test
    fun simpleShowLessOnlyMutes() {
        start(MAG)
        menu("m4")
        tap("Show less like this")
        assertEquals(listOf("Mute furniture.example", "Mute", "Done"), shown())
        tap("Mute", row = "Mute furniture.example")
        tap("Done")
        // The mute is confirmed through the user state's mutedDomains; the dialog then reads
        // "furniture.example muted", and no negative preference mentions furniture.
        waitFor("the mute saved") { get("social/getState/1001")["mutedDomains"].toString().contains("furniture.example") }
        assertTrue("furniture.example muted" in shown())
        assertTrue(server.negativePreferences.none { it["entity"].asString.contains("furniture") })
    }

    @Test
    fun magazineEditorPinsEditsRemovesAndCopiesPosts() {
        start(MAG)
        menu("m2")
        assertTrue(shown().containsAll(listOf("Pin to top", "Edit post", "Remove post")))
        tap("Pin to top")
        waitFor("pinned") { ShadowToast.getTextOfLatestToast() == "Story pinned to the top" }
        assertEquals("m2", feed(MAG)[0]["id"].asString)
        menu("m2")
        tap("Unpin")
        waitFor("unpinned") { ShadowToast.getTextOfLatestToast() == "Story unpinned" }
        assertTrue(feed(MAG)[0]["id"].asString != "m2")

        menu("m3")
        // m3 offers no Remove post, while Copy post puts the post's text on the clipboard.
        assertFalse("Remove post" in shown())
        tap("Copy post")
        assertEquals("Added three new posters to the magazine.", activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        menu("m1")
        // Edit post starts a composer prefilled with m1's caption and link. Posting a new caption
        // replaces m1 with a new item that keeps the same source URL.
        tap("Edit post")
        val edit = started()
        val composer = Robolectric.buildActivity(ShareActivity::class.java, edit).setup().get()
        val caption = composer.findViewById<TextView>(R.id.share_caption)
        assertEquals("Old maps make the best palettes. https://designer.example/m1", "${caption.text} ${composer.findViewById<TextView>(R.id.share_link).text}")
        caption.text = "Old maps, new palettes."
        composer.findViewById<View>(R.id.share_post).performClick()
        waitFor("the new version posted") { composer.isFinishing }
        // Hands the composer's result code back to the section activity as the result for the edit
        // intent, with no data intent.
        shadowOf(activity).receiveResult(edit, shadowOf(composer).resultCode, null)
        val section = user.findSection(MAG)!!
        // m1 leaves the local section as soon as the result arrives, even before the server
        // reflects the change.
        assertTrue(section.findItem("m1") == null)
        // The new version is found by its caption text, since its id is not known in advance.
        val newVersion = find("the new version on screen") { it is ItemActionBar && it.item?.text == "Old maps, new palettes." } as ItemActionBar
        assertEquals("https://designer.example/m1", newVersion.item!!.sourceURL)
        menu("m2")
        tap("Remove post")
        assertTrue(section.findItem("m2") == null)
        // On the server, both the replaced m1 and the removed m2 disappear, and the new version
        // keeps m1's source URL.
        waitFor("the old and the removed post gone from the server") { feed(MAG).none { it["id"].asString in listOf("m1", "m2") } }
        assertEquals("https://designer.example/m1", feed(MAG).first { it["id"].asString == newVersion.item!!.id }["sourceURL"].asString)
    }

    @Test
    fun reportSendsTheReasonToTheServer() {
        start()
        menu("t13")
        tap("Report")
        assertEquals(listOf("Why are you reporting this story?", "Off topic", "Mute this author", "Behind a paywall", "Intellectual property",
            "Offensive", "Not safe for work", "Objectionable"), shown())
        tap("Off topic")
        assertEquals(listOf("Which topics is this story off?", "Not about Technology", "Done"), shown())
        tap("Not about Technology")
        tap("Done")
        waitFor("the off-topic flag") { server.flags.size == 1 }
        assertEquals("offtopic $TECH", server.flags[0].let { "${it["type"].asString} ${it["section"].asString}" })

        menu("t12")
        tap("Report")
        // Behind a paywall sends its flag at once, with no follow-up step.
        tap("Behind a paywall")
        waitFor("the paywall flag") { server.flags.size == 2 }
        menu("t9")
        tap("Report")
        tap("Offensive")
        // This second "Report" is the confirm button of the offensive step; the menu's Report row
        // was tapped just before it.
        tap("Report")
        waitFor("the offensive flag") { server.flags.size == 3 }
        assertTrue("Thanks. This story was reported." in texts(activity.window.decorView))
        menu("t10")
        tap("Report")
        tap("Intellectual property")
        tap("Copyright infringement")
        // The intellectual property choices open help pages under the server's base URL rather
        // than sending flags.
        assertEquals("${server.baseUrl}help/copyright", started().dataString)
        menu("t10")
        tap("Report")
        tap("Intellectual property")
        tap("Trademark infringement")
        assertEquals("${server.baseUrl}help/trademark", started().dataString)
        menu("t6")
        tap("Report")
        tap("Mute this author")
        // Muting the author puts user 1002 in mutedAuthors. The final check shows that only
        // paywall and offensive followed the first flag, three flags in all, so neither the help
        // pages nor the mute added one.
        waitFor("the author muted") { get("social/getState/1001")["mutedAuthors"].toString().contains("1002") }
        assertEquals(listOf("paywall", "offensive"), server.flags.drop(1).map { it["type"].asString })
    }

    @Test
    fun actionBarLikesCommentsFlipsAndSharesWithLiveCounts() {
        start()
        val bar = bar("t1")
        assertEquals("2", count(bar, "Like"))
        assertEquals("1", count(bar, "Comment"))
        assertEquals("1", count(bar, "Flip"))
        click(bar, "Like")
        assertEquals("3", count(bar, "Like"))
        waitFor("the like saved") { get("social/commentary/1001?oid=oid-t1")["items"].asJsonArray[0].asJsonObject["likeCount"].asInt == 3 }
        click(bar, "Comment")
        // Comment opens a fragment tagged "commentary"; Flip starts a ShareActivity and Share
        // starts an IntentShareActivity.
        waitFor("the commentary sheet") { activity.supportFragmentManager.findFragmentByTag("commentary") != null }
        click(bar, "Flip")
        val flip = started()
        assertEquals(ShareActivity::class.java.name, flip.component!!.className)
        click(bar, "Share")
        assertEquals(IntentShareActivity::class.java.name, started().component!!.className)
        waitFor("magazines") { user.magazines.isNotEmpty() }
        // The composer is built from the flip intent, and its post must put t1's URL first in the
        // magazine feed.
        val composer = Robolectric.buildActivity(ShareActivity::class.java, flip).setup().get()
        composer.findViewById<View>(R.id.share_post).performClick()
        waitFor("the flip posted") { composer.isFinishing && feed(MAG)[0]["sourceURL"]?.asString == "https://circuitweekly.example/t1" }
        shadowOf(activity).receiveResult(flip, shadowOf(composer).resultCode, null)
        // The bar is looked up again, and the flip count goes from 1 to 2 once the composer's
        // result is delivered.
        waitFor("the new flip count") { count(bar("t1"), "Flip") == "2" }
    }

    @Test
    fun mastodonItemsOfferBoostBookmarkAndFollowInTheMenu() {
        start(OSS)
        assertEquals("Linus Pauling", bar("o2").attribution.text.toString())
        menu("o2")
        assertEquals(listOf("Popular in Space this week", "Boost", "Bookmark on Mastodon", "Follow Linus Pauling on Mastodon", "Like", "Show less like this", "Mute mastodon.example",
            "Share", "Flip into a magazine", "View on web", "Copy link", "Copy post", "Report"), shown())
        tap("Boost")
        // The boost reaches the server as a post with service mastodon and the status's URL.
        waitFor("the boost") { server.posts.any { it["sourceURL"].asString == "https://mastodon.example/@linus/2" && it["service"].asString == "mastodon" } }
        menu("o2")
        tap("Bookmark on Mastodon")
        // Each call reads o2 from the server feed, so it can be polled for both bookmarked and not
        // bookmarked.
        fun bookmarked() = feed(OSS).first { it["id"].asString == "o2" }["bookmarked"].asBoolean
        waitFor("the bookmark") { bookmarked() }
        menu("o2")
        tap("Follow Linus Pauling on Mastodon")
        waitFor("the follow") { get("social/followers/1001?serviceUserid=1004").toString().contains("\"1001\"") }
        menu("o2")
        // Once bookmarked, the menu offers "Remove bookmark on Mastodon"; likewise Like turns into
        // Unlike after a like.
        tap("Remove bookmark on Mastodon")
        waitFor("the bookmark removed") { !bookmarked() }
        fun likes() = get("social/commentary/1001?oid=oid-o2")["items"].asJsonArray[0].asJsonObject["likeCount"].asInt
        menu("o2")
        tap("Like")
        waitFor("the like") { likes() == 1 }
        menu("o2")
        tap("Unlike")
        waitFor("the unlike") { likes() == 0 }
        menu("o2")
        tap("Share")
        assertEquals(IntentShareActivity::class.java.name, started().component!!.className)
        menu("o2")
        tap("Flip into a magazine")
        assertEquals(ShareActivity::class.java.name, started().component!!.className)
    }

    @Test
    fun tappedItemsOpenByKind() {
        start(OSS)
        tapItem("o3")
        assertEquals("https://ads.example/landing", started().dataString)
        tapItem("o2")
        waitFor("the status's comments") { activity.supportFragmentManager.findFragmentByTag("commentary") != null }
        // Calling start again replaces activity, so every later tap and started() call works on a
        // new activity for TECH.
        start()
        tapItem("t1")
        started().let { assertEquals("t1", it.getStringExtra("extra_item_id")); assertEquals("https://circuitweekly.example/t1", it.dataString) }
        tapItem("t3")
        assertEquals("video/*", started().type)
        tapItem("t4")
        started().let { assertEquals("t4", it.getStringExtra("extra_item_id")); assertEquals(TECH, it.getStringExtra("extra_section_id")) }
        tapItem("t7")
        assertEquals("flipboard/topic%2Fscience", started().getStringExtra(SectionActivity.EXTRA_SECTION_ID))
        // With the custom tabs preference on but no browser that offers them, t1 still opens the
        // same item intent.
        FlipboardManager.instance.sharedPreferences.edit().putBoolean("pref_key_use_chrome_custom_tabs", true).apply()
        tapItem("t1")
        assertEquals("t1", started().getStringExtra("extra_item_id"))
        val pm = shadowOf(activity.packageManager)
        // Registers one package that both resolves web view intents and offers the custom tabs
        // service. After that, t1 opens in that package with a session extra.
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://")), ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.browser"; name = "Browser" } })
        pm.addResolveInfoForIntent(Intent("android.support.customtabs.action.CustomTabsService").setPackage("com.browser"),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.browser"; name = "Tabs" } })
        tapItem("t1")
        started().let { assertEquals("com.browser", it.`package`); assertTrue(it.hasExtra("android.support.customtabs.extra.SESSION")) }
    }

    @Test
    fun flipCaptionOpensTheComments() {
        start(MAG)
        val bar = bar("m1")
        assertEquals("Flipped by Ada Lovelace", bar.attribution.text.toString())
        val caption = bar.findViewById<TextView>(R.id.caption_view)
        assertTrue(caption.isShown && caption.text.toString() == "Old maps make the best palettes.")
        // Measured wide, as in a scrolling list whose height is open, the caption still shows.
        bar.measure(View.MeasureSpec.makeMeasureSpec(bar.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        assertEquals(View.VISIBLE, caption.visibility)
        caption.performClick()
        waitFor("the caption's comments") { activity.supportFragmentManager.findFragmentByTag("commentary") != null }
    }

    companion object {
        /**
         * The section ids are escaped once, with "%2F" in place of "/"; feed() escapes them a
         * second time.
         */
        const val TECH = "flipboard/topic%2Ftechnology"
        const val OSS = "flipboard/topic%2Fopen-source"
        const val MAG = "flipboard/magazine%2Fm-design"
    }
}
