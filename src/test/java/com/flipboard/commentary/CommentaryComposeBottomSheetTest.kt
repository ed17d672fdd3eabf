/*
 * Compose UI tests for the comments sheet, run in Robolectric against the AppTest server. Each
 * test opens CommentsActivity on one item of the Technology section and drives the sheet by
 * visible text and content descriptions. Results are checked on screen and on the server, through
 * flap calls or the server's recorded flags. item() holds every test back until the account and
 * the section's items are loaded. The see, gone, click, type and confirm helpers wrap the compose
 * rule's waits so that asynchronous loads don't race the assertions.
 */
package com.flipboard.commentary

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.fragment.app.FragmentActivity
import com.google.gson.JsonArray
import core.DisplayType
import flipboard.activities.CommentsActivity
import flipboard.model.FeedItem
import flipboard.gui.section.RefreshViewCallback
import flipboard.service.FlipboardManager
import flipboard.service.fetchNew
import flipboard.testing.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@OptIn(ExperimentalTestApi::class)
class CommentaryComposeBottomSheetTest : AppTest() {
    /**
     * An empty rule, because Robolectric builds the activity and the rule only finds the compose
     * content it hosts.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val flap get() = FlipboardManager.instance.flap

    /**
     * A getter, so the section is looked up on the current user at every use.
     */
    private val tech get() = FlipboardManager.instance.user.findOrCreateSection(TECH, "topic", null, "flipboard", null, false)

    /** Technology's item [id], once the section has loaded. */
    private fun item(id: String): FeedItem {
        // The fetch starts only when the section has no items yet. The second wait covers the
        // items arriving asynchronously.
        waitFor("the account") { !FlipboardManager.instance.user.isAnonymous() }
        if (tech.items.isEmpty()) fetchNew(tech, false, false)
        waitFor("the section's items") { tech.findItem(id) != null }
        return tech.findItem(id)!!
    }

    /** Opens the comments of Technology's item [id] as ShareIntentHelper does (CommentsActivity hosts the sheet). */
    private fun open(id: String): FragmentActivity {
        // Each call builds a new activity, so a test that calls open twice gets two separate
        // sheets.
        val intent = CommentsActivity.createIntent(RuntimeEnvironment.getApplication(), tech, item(id), "test", false, null)
        return Robolectric.buildActivity(CommentsActivity::class.java, intent).setup().get()
    }

    /**
     * Waits up to ten seconds for the text to appear. The helper below waits the same time for it
     * to vanish.
     */
    private fun see(text: String) = compose.waitUntilAtLeastOneExists(hasText(text), 10_000)

    private fun gone(text: String) = compose.waitUntilDoesNotExist(hasText(text), 10_000)

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Reads from the server, not the UI. The item id gets an oid- prefix, and only commentary of
     * type comment is kept, so likes and flips are left out.
     */
    private fun comments(id: String) = flap.getComments("oid-$id").blockingFirst().items!!.first().commentary.orEmpty().filter { it.type == "comment" }

    /** Drags the sheet up to full height, where the input bar shows, and types [text] into it. */
    private fun type(text: String) {
        // Swipes the scrollable list node only while no text field exists yet, then waits for the
        // field.
        if (compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty()) {
            compose.onNode(hasScrollToIndexAction()).performTouchInput { swipeUp() }
        }
        compose.waitUntilAtLeastOneExists(hasSetTextAction(), 10_000)
        compose.onNode(hasSetTextAction()).performTextInput(text)
    }

    /** Opens the menu of the one comment shown, picks [action], and answers its confirmation with [answer]. */
    private fun confirm(comment: String, action: String, answer: String) {
        see(comment)
        // onNodeWithContentDescription requires exactly one match, so the sheet must show a single
        // comment with a More button.
        compose.onNodeWithContentDescription("More").performClick()
        click(action)
        compose.waitUntilAtLeastOneExists(hasText("Are you sure?"), 5_000)
        click(answer)
    }

    @Test
    fun showsCommentsLikesAndFlipsFromTheServer() {
        val activity = open("t1")
        see("Great read, thanks for sharing.")
        see("Comments (1)")
        // show() switches the same activity's sheet to the likes view, and later to the flips
        // view. Each header count comes from the server's data.
        CommentsActivity.show(activity, item("t1"), "test", false, DisplayType.LIKES)
        see("Likes (2)")
        assertEquals(2, compose.onAllNodes(hasText("liked this")).fetchSemanticsNodes().size)
        CommentsActivity.show(activity, item("t1"), "test", false, DisplayType.FLIPS)
        see("Flips (1)")
        see("The Editors flipped into Good Design")
    }

    @Test
    fun postsACommentWithAMentionAndTheItemsCountFollows() {
        var told = 0
        // Counts refresh callbacks on the item, so the test can check that posting notifies the
        // views showing it.
        item("t12").addObserver(object : RefreshViewCallback { override fun refreshDataInView() { told++ } })
        open("t12")
        // @Gra brings up mention suggestions. Picking @grace puts the display name into the text,
        // as the posted text shows.
        type("@Gra")
        see("@grace")
        click("@grace")
        type("nice work")
        compose.onNodeWithContentDescription("Send").performClick()
        see("Comments (1)") // only the post's answer sets the count; until then the disabled field still holds the draft
        see("@Grace Hopper nice work")
        val posted = comments("t12").single { it.text == "@Grace Hopper nice work" }
        // The mention is stored as a section link to user 1002 as well as in the text.
        assertTrue(posted.sectionLinks.orEmpty().any { it.userID == "1002" })
        // Checks the item's comment count and the observer call together in one assertion.
        assertEquals(1 to true, item("t12").commentary.commentCount() to (told > 0))
    }

    @Test
    fun followersSharingADisplayNameAreBothSuggested() {
        startWithSeed {
            // Renames seeded user 1004 to Grace Hopper and makes it follow 1001, so two
            // suggestions share that display name and both handles must appear.
            getAsJsonArray("users").map { it.asJsonObject }.single { it["userid"].asString == "1004" }.apply {
                addProperty("name", "Grace Hopper")
                add("followsUsers", JsonArray().apply { add("1001") })
            }
        }
        open("t12")
        type("@Gra")
        see("@grace")
        see("@linus")
    }

    @Test
    fun deletesOwnCommentAfterConfirming() {
        // Posted as the signed-in user before the sheet opens, so the comment is the user's own
        // and its menu offers Delete.
        flap.postReply("oid-t5", "Mine to delete", emptyList(), null, false).blockingFirst()
        open("t5")
        confirm("Mine to delete", "Delete", "Delete")
        gone("Mine to delete")
        assertTrue(comments("t5").isEmpty())
    }

    @Test
    fun reportsACommentOnlyWhenConfirmed() {
        open("t9")
        // Cancelling must keep the comment and send no flag. Only the second, confirmed report
        // hides it.
        confirm("Who funds this?", "Report", "Cancel")
        gone("Are you sure?")
        see("Who funds this?")
        assertTrue(server.flags.isEmpty())
        confirm("Who funds this?", "Report", "Report")
        gone("Who funds this?")
        val flag = server.flags.single()
        // The flag names the item, the section, the comment and the comment author's id.
        assertEquals(listOf("oid-t9", TECH, "c-t9-1", "1004"), listOf("oid", "section", "commentid", "fuid").map { flag[it].asString })
    }

    @Test
    fun blocksTheAuthorOfAComment() {
        open("t10")
        confirm("Fax forever.", "Block user", "Block user")
        gone("Fax forever.")
        assertTrue(comments("t10").isEmpty())
    }

    @Test
    fun failedCallShowsTheErrorToast() {
        // Loads the item while the server still runs, so only the sheet's own fetch fails after
        // the stop and raises the toast.
        item("t1")
        server.stop()
        open("t1")
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() != null }
    }

    @Test
    fun hurtfulCommentWarnsAndPostsOnlyWhenAskedTo() {
        open("t13")
        type("You idiot")
        compose.onNodeWithContentDescription("Send").performClick()
        see("This comment may be hurtful to others. Post it anyway?")
        // Edit comment returns to the input with the draft kept and nothing posted.
        click("Edit comment")
        gone("Your comment may be hurtful")
        compose.onNode(hasSetTextAction()).assert(hasText("You idiot"))
        assertTrue(comments("t13").none { it.text == "You idiot" })
        // Sending again shows the warning again, and only Post anyway posts the comment.
        compose.onNodeWithContentDescription("Send").performClick()
        see("Post anyway")
        click("Post anyway")
        see("Comments (1)")
        // Excluding the text field makes this wait for the posted comment rather than the draft in
        // the input.
        compose.waitUntilAtLeastOneExists(hasText("You idiot") and !hasSetTextAction(), 10_000)
        assertTrue(comments("t13").any { it.text == "You idiot" })
    }

    companion object {
        const val TECH = "flipboard/topic%2Ftechnology"
    }
}
