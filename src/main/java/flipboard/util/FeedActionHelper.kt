package flipboard.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AlertDialog
import events.UsageEventFactory
import extensions.ioSafe
import flipboard.activities.FlipboardActivity
import flipboard.activities.ShareActivity
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.service.fetchNew
import flipboard.toolbox.usage.UsageEvent
import rx.ObserverAdapter
import util.stripHtml

object FeedActionHelper {

    object Feedback {
        /**
         * Asks whether to report the item. Reporting flags it with the server under
         * [flagType] as the reason and, when [hideItem], follows up in the feed by
         * hiding the item with a flagged message. Each button also runs its listener.
         */
        fun showFeedbackButtons(
            activity: FlipboardActivity, section: Section, item: FeedItem, flagType: String, hideItem: Boolean,
            onPositive: View.OnClickListener, onNegative: View.OnClickListener,
        ) {
            val dialog = AlertDialog.Builder(activity)
                .setTitle(R.string.feedback_title)
                .setMessage(R.string.feedback_message)
                .setPositiveButton(R.string.feedback_positive, null)
                .setNegativeButton(R.string.feedback_negative, null)
                .show()
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { view ->
                val manager = FlipboardManager.instance
                manager.flap.flagItem(item.socialActivityId, item.sectionIdToReportWhenFlagged ?: section.remoteId, item.sourceURL, flagType, null, null)
                    .ioSafe().subscribe(ObserverAdapter())
                if (hideItem) {
                    manager.user.itemActions.post(User.FeedItemActionEvent(User.ActionReason.FLAGGED_ITEM, item))
                }
                onPositive.onClick(view)
                dialog.dismiss()
            }
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener { view ->
                onNegative.onClick(view)
                dialog.dismiss()
            }
        }
    }

    fun viewOnWeb(activity: Activity, item: FeedItem) {
        val url = item.sourceURL ?: return
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * Opens the composer on the post's caption and link in its section; once the new version is
     * posted the old one leaves the feed and its magazine, and the feed is fetched anew.
     */
    fun editItem(activity: FlipboardActivity, item: FeedItem, section: Section) {
        val caption = item.text ?: item.flipAttributionItem?.text
        val intent = ShareActivity.createIntent(activity, caption?.stripHtml(), section.remoteId, item.sourceURL)
        activity.startActivityForResult(intent, REQUEST_EDIT) { resultCode, _ ->
            if (resultCode == Activity.RESULT_OK) removeFromFeed(item, section, R.string.post_edited) { fetchNew(section, true, false) }
        }
    }

    fun deleteItem(item: FeedItem, section: Section, method: UsageEvent.MethodEventData, navFrom: String) {
        UsageEventFactory.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.remove_item, section, item, item.service)
            .set(UsageEvent.CommonEventData.method, method)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
        removeFromFeed(item, section, R.string.post_removed)
    }

    /** Drops the post from the section on screen and from its magazine on the server, then runs [then]. */
    private fun removeFromFeed(item: FeedItem, section: Section, message: Int, then: () -> Unit = {}) {
        section.items.remove(item)
        FlipboardManager.instance.user.eventBus.post(User.ItemHiddenMessage(item, message))
        FlipboardManager.instance.flap.removeMagazineItem(section.magazineId, item.socialActivityId).ioSafe().doFinally(then).subscribe(ObserverAdapter())
    }

    private const val REQUEST_EDIT = 20036
}
