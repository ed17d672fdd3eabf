package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import itemlaunch.ItemIntents

object ItemOpener {
    /** Opens an album on the item screen: its page, or its first image when it has none. */
    fun openAlbum(item: FeedItem, activity: FlipboardActivity, navFrom: String) {
        val intent = ItemIntents.createIntent(activity, item.id, item.sectionID.orEmpty(), navFrom, false, null)
        intent.data = ItemIntents.itemUri(item)
        activity.startActivity(intent)
    }
}
