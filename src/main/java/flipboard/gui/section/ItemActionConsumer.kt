/*
 * Turns feed item action events into user feedback, based on the event's reason. Disinterest,
 * paywall and off-topic reasons show an item-hidden message, and flagged items show an
 * item-flagged message. A muted item opens a dialog offering to unmute the source. Any other
 * reason is ignored. The view and activity are used only to show the messages and the dialog.
 */
package flipboard.gui.section

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.gui.MessageDialog
import flipboard.service.User as FeedItemActions
import functions.EventConsumer
import helpers.ItemListUtils
import res.Strings
import toolbox.Format as TextFormat

class ItemActionConsumer<T>(
        private val view: View,
        private val activity: FlipboardActivity,
        private val actions: FeedItemActions
) : EventConsumer<FeedItemActions.FeedItemActionEvent> {

    override fun accept(feedItemActionEvent: FeedItemActions.FeedItemActionEvent) {
        when (feedItemActionEvent.reason) {
            FeedItemActions.ActionReason.DISINTEREST,
            FeedItemActions.ActionReason.REPORT_PAYWALL,
            FeedItemActions.ActionReason.OFF_TOPIC -> {
                ItemListUtils.showMessage(view, activity, Strings.itemHidden, null)
            }

            FeedItemActions.ActionReason.MUTED_ITEM -> {
                // The title and the message each fill the source domain into a different string
                // template.
                val title = TextFormat.format(activity.getString(Strings.muteSourceTitle), feedItemActionEvent.item.getSourceDomain())
                val message = TextFormat.format(activity.getString(Strings.muteSourceMessage), feedItemActionEvent.item.getSourceDomain())
                val dialog = MessageDialog.create(activity, title, message)
                dialog.setNegativeButton(Strings.dismiss)
                // The unmute button passes the same actions object and event to
                // FeedItemMenus.UnmuteSourceAction. The dismiss button gets no handler here.
                dialog.setPositiveButton(Strings.unmute, FeedItemMenus.UnmuteSourceAction(actions, feedItemActionEvent))
                dialog.show()
            }

            FeedItemActions.ActionReason.FLAGGED_ITEM -> {
                ItemListUtils.showMessage(view, activity, Strings.itemFlagged, null)
            }

            else -> {
                // ignore
            }
        }
    }

}
