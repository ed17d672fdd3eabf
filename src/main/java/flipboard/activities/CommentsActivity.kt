/*
 * Shows an item's commentary sheet as the only content of its own activity and finishes when the
 * sheet goes away. createIntent first makes sure the user holds the section and the section holds
 * the item, because the intent carries only their ids. onCreate looks both up again and finishes
 * at once if either is missing. On first creation it opens the sheet on the comments tab. A
 * fragment callback ends the activity when the sheet is destroyed, except during a configuration
 * change. show builds and shows the sheet and can also be called from other activities.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.commentary.CommentItem
import coil.Coil
import com.flipboard.commentary.CommentaryComposeBottomSheet
import core.DisplayType
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Shows an item's commentary sheet on its own, for screens outside the app such as a custom tab; closes with it. */
class CommentsActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both lookups go by id. A missing section or item leads to the finish below.
        val section = FlipboardManager.instance.user.findSection(intent.getStringExtra(EXTRA_SECTION_ID))
        val item = section?.findItem(intent.getStringExtra(EXTRA_ITEM_ID))
        if (item == null) {
            finish()
            return
        }
        // Passing false limits the callback to fragments of this manager, not their children.
        supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
                // On rotation the sheet is destroyed and recreated, so finishing then would close
                // the screen by mistake.
                if (f is CommentaryComposeBottomSheet && !isChangingConfigurations) finish()
            }
        }, false)
        // After recreation the fragment manager restores the sheet itself, and showing again would
        // add a second one.
        if (savedInstanceState == null) {
            // navFrom defaults to "detail" when the intent lacks it.
            show(this, item, intent.getStringExtra(EXTRA_NAV_FROM) ?: "detail", intent.getBooleanExtra(EXTRA_SHOW_FULL_CAPTION, false), DisplayType.COMMENTS)
        }
    }

    companion object {
        private const val EXTRA_SECTION_ID = "extra_section_id"
        private const val EXTRA_ITEM_ID = "extra_item_id"
        private const val EXTRA_NAV_FROM = "extra_nav_from"
        private const val EXTRA_SHOW_FULL_CAPTION = "extra_show_full_caption"

        fun createIntent(context: Context, section: Section, item: FeedItem, navFrom: String, showFullCaption: Boolean, filter: UsageEvent.Filter?): Intent {
            // The screen finds the item again through its section.
            val user = FlipboardManager.instance.user
            // The section and item are added only when absent, so repeated intents do not
            // duplicate them.
            if (user.findSection(section.remoteId) == null) user.addSection(section)
            if (section.findItem(item.id) == null) section.addItems(listOf(item))
            return Intent(context, CommentsActivity::class.java)
                .putExtra(EXTRA_SECTION_ID, section.remoteId)
                .putExtra(EXTRA_ITEM_ID, item.id)
                .putExtra(EXTRA_NAV_FROM, navFrom)
                .putExtra(EXTRA_SHOW_FULL_CAPTION, showFullCaption)
        }

        /** Opens the sheet with the item's comments, likes or flips over [activity]. */
        fun show(activity: FragmentActivity, item: FeedItem, navFrom: String, showFullCaption: Boolean, type: DisplayType) {
            val sheet = CommentaryComposeBottomSheet.newInstance(CommentItem.forItem(item), showFullCaption, navFrom, type)
            // The sheet gets Coil's image loader for this activity's context before it is shown.
            sheet.imageLoader = Coil.imageLoader(activity)
            // The sheet is added under the tag "commentary".
            sheet.show(activity.supportFragmentManager, "commentary")
        }
    }
}
