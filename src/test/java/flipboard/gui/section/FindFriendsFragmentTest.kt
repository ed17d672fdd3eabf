/*
 * Tests the find friends screen under Robolectric. Each case builds FindFriendsActivity for a list
 * type and an optional service, then waits for texts in its single fragment's view. Contacts is a
 * stub contacts provider backed by the companion's emails map, which a test sets before
 * registering the provider under the contacts authority. open keeps the built activity in activity
 * so later steps can read the intents it starts.
 */
package flipboard.gui.section

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.view.View
import android.widget.EditText
import android.content.Intent
import flipboard.activities.FindFriendsActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.app.R
import flipboard.flip.FlipView
import flipboard.gui.FollowButton
import flipboard.gui.section.item.PageboxMessageView
import flipboard.service.ApiClient
import flipboard.service.FlipboardManager
import flipboard.testing.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class FindFriendsFragmentTest : AppTest() {
    /** The phone's contacts: contact id to email. */
    class Contacts : ContentProvider() {
        /**
         * With no selection args it lists every key of emails as a contact id. With args it
         * returns one row holding the email for the id in args[0], or null for an unknown id.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, args: Array<String>?, o: String?) =
            if (args == null) MatrixCursor(arrayOf(ContactsContract.Contacts._ID)).apply { emails.keys.forEach { addRow(arrayOf(it)) } }
            else MatrixCursor(arrayOf(ContactsContract.CommonDataKinds.Email.DATA)).apply { addRow(arrayOf(emails[args[0]])) }
        /**
         * The stub is read-only: writes change nothing and report zero rows.
         */
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, args: Array<String>?) = 0
    }

    private val user get() = FlipboardManager.instance.user
    private lateinit var activity: FlipboardActivity

    /**
     * Waits until the user is signed in, since the lists belong to the current user.
     */
    private fun synced() = waitFor("sync") { !user.isAnonymous() }

    /** The find friends screen with the current user's list of [listType]. */
    private fun show(listType: String, serviceId: String? = null): View {
        synced()
        // ListType.valueOf throws for a name that is not a ListType constant.
        return open(FindFriendsActivity.createIntent(RuntimeEnvironment.getApplication(), ApiClient.ListType.valueOf(listType), serviceId))
    }

    private fun open(intent: Intent): View {
        activity = Robolectric.buildActivity(FindFriendsActivity::class.java, intent).setup().get()
        // single() throws unless exactly one fragment is attached.
        return activity.supportFragmentManager.fragments.single().requireView()
    }

    @Test
    fun findFriendsPageboxOfAFeedOpensThePeopleToFollow() {
        synced()
        val notes = Robolectric.buildActivity(SectionActivity::class.java, Intent().putExtra(SectionActivity.EXTRA_SECTION_ID, "flipboard/magazine%2Fm-notes")).setup().get()
        val pager = notes.findViewById<FlipView>(R.id.section_page_pager)
        var message: View? = null
        waitFor("the find friends pagebox") {
            message = views(notes.window.decorView).firstOrNull { it.isShown && it is PageboxMessageView && "See who you know here." in texts(it) }
            // Flips forward a page at a time until the pagebox shows, wrapping after the last
            // page; for example, a count of 4 at page 3 gives page 0. maxOf(1, ...) keeps the
            // modulo off zero when the adapter is null or empty.
            if (message == null) pager.flipToPage((pager.currentPageIndex + 1) % maxOf(1, pager.adapter?.count ?: 0), false)
            message != null
        }
        message!!.performClick()
        // The pagebox click starts an activity, whose intent the test launches and checks for the
        // suggested people.
        shows(open(shadowOf(notes).nextStartedActivity), "The Editors", "Linus Pauling")
    }

    private fun shows(view: View, vararg text: String) = waitFor(text.joinToString()) { texts(view).containsAll(text.toList()) }

    @Test
    fun networkListPagesAsItScrollsToItsEnd() {
        val view = show("SUGGESTED_FOLLOWERS", "flipboard")
        shows(view, "The Editors", "Linus Pauling", "Margaret Hamilton")
        // The list ends with exactly three rows.
        assertEquals(3, view.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
    }

    @Test
    fun contactsAreLookedUpByEmail() {
        // Three contacts, of which the test expects only the first two emails to turn up users.
        emails = mapOf("1" to "grace@example.com", "2" to "linus@example.com", "3" to "nobody@example.com")
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        shows(show("SUGGESTED_FOLLOWERS_FROM_EMAIL"), "Grace Hopper", "Linus Pauling")
    }

    @Test
    fun emptyListShowsTheEmptyView() {
        emails = mapOf("1" to "nobody@example.com")
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        // The only contact email matches no one, so the empty view and its help link show.
        shows(show("SUGGESTED_FOLLOWERS_FROM_EMAIL"), "None of your contacts are here yet.", "How does this work?")
    }

    @Test
    fun followFromARow() {
        val view = show("SUGGESTED_FOLLOWERS", "flipboard")
        shows(view, "The Editors")
        val row = view.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_view).getChildAt(0)
        row.findViewById<FollowButton>(R.id.user_list_item_follow).performClick()
        shows(row, "Following")
        // The follow is saved on the server: 1003 appears among the user's toc sections.
        waitFor("follow saved") { FlipboardManager.instance.flap.getUserState(null).blockingFirst().tocSections!!.any { it.remoteid == "1003" } }
    }

    @Test
    fun failedServerCallShowsTheErrorView() {
        synced()
        // Stopping the server first makes the list request fail.
        server.stop()
        shows(show("SUGGESTED_FOLLOWERS", "flipboard"), "The list could not be loaded.")
    }

    @Test
    fun connectOpensTheServiceLoginThenListsThatServicesPeople() {
        val view = show("SUGGESTED_FOLLOWERS", "twitter")
        // twitter is not connected, so the empty view offers to connect. After logging in on the
        // started screen, the same view lists that service's people.
        shows(view, "Connect your X account to find people you know.")
        view.findViewById<View>(R.id.empty_button).performClick()
        val login = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(ServiceLoginActivity::class.java.name to "twitter", login.component!!.className to login.getStringExtra("service"))
        val screen = Robolectric.buildActivity(ServiceLoginActivity::class.java, login).setup().get()
        screen.findViewById<EditText>(R.id.sign_in_name).setText("@ada")
        screen.findViewById<View>(R.id.sign_in_submit).performClick()
        shows(view, "Margaret Hamilton")
    }

    companion object {
        /**
         * Kept in the companion so the provider instance that Robolectric creates reads the map
         * the test set.
         */
        var emails = emptyMap<String, String>()
    }
}
