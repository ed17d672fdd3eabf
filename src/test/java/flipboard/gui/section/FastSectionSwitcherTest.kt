/*
 * Drives the section screen end to end under Robolectric against the test server, checking the
 * sheet that the masthead opens and the flows it starts. Most tests launch SectionActivity through
 * open, which first waits for the synced, signed-in user. Helpers then tap views found by a
 * depth-first search that only returns shown views, wait on dialog texts, and take the next
 * started intent. Results are checked both on screen and in server state, through the boards
 * endpoint or flap calls. started consumes the queued intent, so tests that must wait for an
 * intent peek at it first and only then take it.
 */
package flipboard.gui.section

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import flipboard.activities.AccountLoginActivity
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.app.R
import flipboard.home.SearchSheet
import flipboard.model.Invite
import flipboard.model.invalidInvite
import flipboard.service.FlipboardManager
import flipboard.testing.AppTest
import invites.InviteManager
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import views.SectionCoverView

class FastSectionSwitcherTest : AppTest() {
    /**
     * Getters, so each use reads the current FlipboardManager.instance and its user rather than
     * values captured when the test class was built.
     */
    private val mgr get() = FlipboardManager.instance
    private val user get() = mgr.user

    /** Opens the section's screen once the user is synced; [origin] is the section whose link opened it. */
    private fun open(id: String, origin: String? = null): SectionActivity {
        // Blocks until the account has synced, meaning it is not anonymous and has at least one
        // magazine, before the section is launched.
        waitFor("sync") { !user.isAnonymous() && user.magazines.isNotEmpty() }
        return launch(Intent().putExtra("extra_section_id", id).putExtra(SectionActivity.EXTRA_ORIGIN_SECTION_ID, origin))
    }

    /**
     * setup() takes the activity through create, start and resume, so its views exist when this
     * returns.
     */
    private fun launch(intent: Intent) = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()

    /** Taps the masthead (the toolbar title). */
    private fun tapMasthead(activity: Activity) {
        val root = activity.window.decorView
        // A section shows either the cover button or the drop arrow, so the wait accepts either
        // one. If the cover button is shown it is tapped; otherwise the arrow's parent, the title,
        // is tapped.
        waitFor("masthead") { find(root) { it.id == R.id.header_drop_arrow || it.id == R.id.toolbar_cover_button } != null }
        find(root) { it.id == R.id.toolbar_cover_button }?.performClick() ?: (find(root) { it.id == R.id.header_drop_arrow }!!.parent as View).performClick()
    }

    /** Taps the masthead unless [tap] is false, and answers the sheet once it shows [text]. */
    private fun sheet(activity: Activity, text: String, tap: Boolean = true): View {
        if (tap) tapMasthead(activity)
        // The latest dialog is the sheet. Waiting for [text] also covers content that arrives
        // after the sheet has opened.
        waitFor("sheet with $text") { text in texts(ShadowDialog.getLatestDialog().window!!.decorView) }
        return ShadowDialog.getLatestDialog().window!!.decorView
    }

    /**
     * Depth-first search that returns the first view that both matches and is shown. A hidden
     * match is skipped, but its children are still searched if it is a group. Returns null when
     * nothing fits.
     */
    private fun find(root: View, match: (View) -> Boolean): View? = when {
        match(root) && root.isShown -> root
        root is android.view.ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), match) }
        else -> null
    }

    private fun row(root: View, title: String): View {
        var v = find(root) { it is TextView && it.text.toString() == title }!!
        // Climbs from the text to the ancestor that is a direct child of a RecyclerView, which is
        // the whole list row, so clicks reach the row's own listener.
        while (v.parent !is androidx.recyclerview.widget.RecyclerView) v = v.parent as View
        return v
    }

    /** Picks [title] in the popup menu shown last. */
    private fun pick(title: String) {
        // Popup menus sit in their own window, not in the activity's view tree. The root views are
        // therefore read by reflection from WindowManagerGlobal's mViews, whose last entry is the
        // window added most recently.
        val roots = ReflectionHelpers.getField<List<View>>(ReflectionHelpers.callStaticMethod(Class.forName("android.view.WindowManagerGlobal"), "getInstance"), "mViews")
        waitFor("menu") { find(roots.last()) { it is ListView } != null }
        val list = find(roots.last()) { it is ListView } as ListView
        // Clicks the first item whose toString equals [title]; first() throws if the menu has no
        // such item.
        list.performItemClick(null, (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == title }, 0)
    }

    /**
     * Returns the texts of the dialog shown by the DialogFragment tagged [tag], or null while that
     * fragment or its dialog does not exist, which lets waitFor poll on it.
     */
    private fun dialog(activity: SectionActivity, tag: String) =
        (activity.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dialog?.window?.decorView?.let { texts(it) }

    /**
     * Takes the next started intent off the shadow's queue, so a second call returns the intent
     * after it.
     */
    private fun started(activity: Activity) = shadowOf(activity).nextStartedActivity

    /**
     * Reads the test server's boards for user 1001 as raw text, which the tests check with
     * substring matches on URL-encoded ids.
     */
    private fun boards(query: String) = URL("${server.baseUrl}v1/flipboard/boards/1001?$query").readText()

    @Test
    fun ownBoardSheetAddsAndRemovesSources() {
        // b-1 is the user's own board: the header hides its follow button, and rows let sources be
        // removed and added.
        val sheet = sheet(open("flipboard/board%2Fb-1"), "Science")
        assertTrue(texts(sheet).containsAll(listOf("My tech and science", "By Ada Lovelace", "Technology and science in one place.", "Technology")))
        assertFalse(sheet.findViewById<View>(R.id.section_content_guide_header_follow).isShown)
        row(sheet, "Science").findViewById<View>(R.id.list_item_action).performClick()
        waitFor("Science removed") { "Science" !in texts(sheet) }
        row(sheet, "Add sources").performClick()
        waitFor("source picker") { "Design" in texts(sheet) }
        row(sheet, "Design").performClick()
        waitFor("Design added") { "Design" in texts(sheet) && "Add sources" in texts(sheet) }
        // The server copy confirms both edits: the design topic is listed for b-1 and the science
        // topic is gone.
        assertTrue(boards("boardIds=b-1").let { "topic%2Fdesign" in it && "topic%2Fscience" !in it })
    }

    @Test
    fun curatedBoardFoundBySearchListsContentGuideGroupsWhoseRowsOpenSections() {
        val tech = open("flipboard/topic%2Ftechnology")
        // The search result starts an activity whose intent the test then launches itself, through
        // launch(started(tech)).
        SearchSheet.newInstance("curated").show(tech, "search")
        // Searches the latest dialog again on each call, so it returns null until the result row
        // is shown.
        fun result() = ShadowDialog.getLatestDialog()?.window?.decorView?.let { sheet -> find(sheet) { it is TextView && it.text == "Space, curated" } }
        waitFor("the result") { result() != null }
        result()!!.performClick()
        val activity = launch(started(tech))
        val sheet = sheet(activity, "Curated by")
        assertTrue(texts(sheet).containsAll(listOf("Space, curated", "Stories from Space and Science", "Topics in this board", "Space", "The Editors")))
        row(sheet, "Science").performClick()
        // Rows in the content guide open their section, so the started intent carries the Science
        // topic's id.
        assertEquals("flipboard/topic%2Fscience", started(activity).getStringExtra("extra_section_id"))
    }

    @Test
    fun magazineSheetListsContributorsAndInvites() {
        val activity = open("flipboard/magazine%2Fm-design")
        val sheet = sheet(activity, "Grace Hopper")
        assertTrue(texts(sheet).containsAll(listOf("Good Design", "By Ada Lovelace", "Contributors", "Manage", "Ada Lovelace")))
        row(sheet, "Invite contributors").performClick()
        // Peeks so the intent stays queued for started. The chooser wraps the share intent in
        // EXTRA_INTENT, and that intent's text ends with the invite link's query.
        waitFor("share sheet") { shadowOf(activity).peekNextStartedActivity() != null }
        val shared = started(activity).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("section=flipboard/magazine%2Fm-design&action=invite_contributor"))
    }

    @Test
    fun topicSheetShowsFollowersAndUnfollowsFromItsOptions() {
        val activity = open("flipboard/topic%2Ftechnology")
        val sheet = sheet(activity, "Technology")
        waitFor("followers") { texts(sheet).any { it.endsWith("followers") } }
        // Someone else's topic: the header offers to follow it.
        assertTrue(sheet.findViewById<View>(R.id.section_content_guide_header_follow).isShown && "Following" in texts(sheet))
        sheet.findViewById<View>(R.id.section_content_guide_header_options).performClick()
        pick("Unfollow")
        // The unfollow is checked in the server's user state: no toc section may keep the
        // technology id.
        waitFor("unfollow saved") { mgr.flap.getUserState(null).blockingFirst().tocSections!!.none { it.remoteid == "flipboard/topic%2Ftechnology" } }
    }

    @Test
    fun servicePageSheetOpensTheServiceLoginForItsRowsUntilConnected() {
        waitFor("sync") { !user.isAnonymous() && user.magazines.isNotEmpty() }
        val io = TestScheduler()
        // The io scheduler is replaced only while the section opens and the masthead is tapped. io
        // work started in that span waits on the TestScheduler, so the sheet can first be seen
        // without the Elsewhere group; finally restores the handler.
        RxJavaPlugins.setIoSchedulerHandler { io }
        val activity = try {
            open("mastodon/service%2Fada").also { tapMasthead(it) }
        } finally {
            RxJavaPlugins.setIoSchedulerHandler(null)
        }
        waitFor("the sheet") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertFalse("Elsewhere" in texts(ShadowDialog.getLatestDialog().window!!.decorView))
        // Runs the held io work, after which the sheet gains the Elsewhere group.
        io.triggerActions()
        val sheet = sheet(activity, "Ada on X", tap = false)
        assertTrue(texts(sheet).containsAll(listOf("Ada on Mastodon", "7 followers · Poet of numbers.", "Elsewhere")))
        // X is not connected yet, so this row starts the service login for twitter rather than a
        // section.
        row(sheet, "Ada on X").performClick()
        val login = started(activity)
        assertEquals(ServiceLoginActivity::class.java.name to "twitter", login.component!!.className to login.getStringExtra("service"))
        val screen = Robolectric.buildActivity(ServiceLoginActivity::class.java, login).setup().get()
        screen.findViewById<EditText>(R.id.sign_in_name).setText("@ada")
        screen.findViewById<View>(R.id.sign_in_submit).performClick()
        // Once the login screen finishes and twitter counts as logged in, the same row opens a
        // SectionActivity.
        waitFor("connected") { screen.isFinishing && user.isLoggedIn("twitter") }
        row(sheet, "Ada on X").performClick()
        assertEquals(SectionActivity::class.java.name, started(activity).component!!.className)
    }

    @Test
    fun sheetOfASectionOpenedFromALinkShowsThatSectionsAuthor() {
        // Opened with an origin section, the sheet of section 1002 names 1002's author.
        assertTrue(texts(sheet(open("1002", origin = "flipboard/topic%2Ftechnology"), "By Grace Hopper")).contains("Grace Hopper"))
    }

    @Test
    fun signedOutGuestAcceptsAMagazineInviteAfterLoggingIn() {
        startSignedOut()
        // Uses launch, not open, because open waits for a signed-in user and a guest is anonymous
        // here.
        val activity = launch(Intent().putExtra("extra_section_id", "flipboard/magazine%2Fm-secret"))
        waitFor("invite page") { activity.findViewById<View>(R.id.section_cover_accept)?.isShown == true }
        assertTrue(user.isAnonymous())
        activity.findViewById<View>(R.id.section_cover_accept).performClick()
        waitFor("login prompt") { "Log in to accept" in texts(ShadowDialog.getLatestDialog().window!!.decorView) }
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        // The login screen is started for a result. After signing in, the test feeds RESULT_OK
        // back to the section itself and then waits for the acceptance dialog.
        waitFor("login screen") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val login = shadowOf(activity).nextStartedActivityForResult.intent
        val screen = Robolectric.buildActivity(AccountLoginActivity::class.java, login).setup().get()
        screen.findViewById<EditText>(R.id.sign_in_name).setText("ada")
        screen.findViewById<EditText>(R.id.sign_in_password).setText("ada")
        screen.findViewById<View>(R.id.sign_in_submit).performClick()
        waitFor("signed in") { screen.isFinishing && !user.isAnonymous() }
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, null)
        waitFor("accepted") { dialog(activity, "invite_accepted_cta")?.contains("Invite accepted") == true }
        // The server now lists m-secret among user 1001's contributor magazines.
        assertTrue(mgr.flap.getContributorMagazines("1001").blockingFirst().magazines!!.any { it.magazineTarget == "m-secret" })
    }

    @Test
    fun refusedInviteShowsTheServerMessageThenTheInvalidInviteDialog() {
        val id = "flipboard/magazine%2Fm-design"
        val activity = open(id)
        val section = user.findSection(id)!!
        // Stores a stale token for m-secret. The success callback throws, so an acceptance would
        // fail the test.
        InviteManager.instance.putInvite(id, mgr.gson.fromJson("{magazineTarget:'m-secret',inviteToken:'stale'}", Invite::class.java))
        acceptInvite(activity, section, id) { throw AssertionError("accepted") }
        waitFor("refusal") { dialog(activity, "accept_invite")?.contains("This invitation is no longer valid.") == true }
        // The refusal replaces the stored invite with the shared invalidInvite instance.
        assertSame(invalidInvite, InviteManager.instance.getInvite(id))
        // A cover bound to invalidInvite shows the invalid-invite dialog when its accept button is
        // tapped.
        SectionCoverView(activity).apply { bind(section, invalidInvite) }.findViewById<View>(R.id.section_cover_accept).performClick()
        waitFor("invalid invite") { dialog(activity, "invalid_invite_failure_display")?.contains("Magazine invite") == true }
    }

    @Test
    fun contributorLeavesMagazineFromTheSheetOptions() {
        val activity = open("flipboard/magazine%2Fm-notes")
        // Waits until the user counts as a contributor of m-notes before the sheet is opened.
        waitFor("contributor") { user.isMagazineContributor("m-notes") }
        val sheet = sheet(activity, "Grace Hopper")
        sheet.findViewById<View>(R.id.section_content_guide_header_options).performClick()
        pick("Leave magazine")
        // Leaving asks for confirmation in a DialogFragment, and its positive button goes ahead.
        waitFor("confirm") { dialog(activity, "remove_self_from_contributors") != null }
        (activity.supportFragmentManager.findFragmentByTag("remove_self_from_contributors") as DialogFragment).dialog
            .let { it as androidx.appcompat.app.AlertDialog }.getButton(Dialog.BUTTON_POSITIVE).performClick()
        waitFor("left") { mgr.flap.getContributorMagazines("1001").blockingFirst().magazines!!.none { it.magazineTarget == "m-notes" } }
    }

    @Test
    fun magazineIsAddedToTheUsersTopicBoardReusedOrCreated() {
        val activity = open("flipboard/magazine%2Fm-design")
        val magazine = user.findSection("flipboard/magazine%2Fm-design")!!
        // The user already has board b-1 for technology, so the magazine joins b-1 and b-1 is
        // opened.
        createOrAssociateMagazine(activity, magazine, "flipboard/topic%2Ftechnology", null)
        waitFor("board b-1") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("flipboard/board%2Fb-1", started(activity).getStringExtra("extra_section_id"))
        assertTrue(boards("boardIds=b-1").contains("\"magazines\":[\"flipboard/magazine%2Fm-design\"]"))
        // A curated board on the same topic, followed too, is not the user's board.
        open("flipboard/curated%2Fspace")
        // Waits until the curated board's toc section has a root topic, then follows the board.
        waitFor("the curated board") { user.findSection("flipboard/curated%2Fspace")?.tocSection?.rootTopic != null }
        user.followSection(user.findSection("flipboard/curated%2Fspace")!!, true, "test", null, null)
        createOrAssociateMagazine(activity, magazine, "flipboard/topic%2Fspace", "Space and more")
        waitFor("new board") { shadowOf(activity).peekNextStartedActivity() != null }
        val board = started(activity).getStringExtra("extra_section_id")!!
        // The space topic gets a new board. Splitting the listing on the magazine id gives 3
        // parts, which means 2 occurrences: one in b-1 and one in the new board named Space and
        // more.
        assertTrue(board, board.startsWith("flipboard/board%2Fb-") && board != "flipboard/board%2Fb-1")
        assertTrue(boards("").let { "Space and more" in it && it.split("magazine%2Fm-design").size == 3 })
    }

    @Test
    fun viewAndContributeSnackbarShowsOnceAndOpensTheMagazine() {
        val id = "flipboard/magazine%2Fm-notes"
        val activity = open(id)
        // commit() writes synchronously, so the prompt list already holds this magazine when the
        // check runs.
        mgr.sharedPreferences.edit().putString("group_magazine_prompt_list", "[\"$id\"]").commit()
        showContributorPromptIfNeeded(activity, user.findSection(id)!!)
        waitFor("snackbar") { find(activity.rootView) { it is TextView && it.text == "View and contribute" } != null }
        find(activity.rootView) { it is TextView && it.text == "View and contribute" }!!.performClick()
        assertEquals(id, started(activity).getStringExtra("extra_section_id"))
        // Opening the magazine empties the prompt list to "[]", so the snackbar does not show
        // again.
        assertEquals("[]", mgr.sharedPreferences.getString("group_magazine_prompt_list", null))
    }
}
