/*
 * Builds view intents that carry an item's id, section id, origin and usage filter name, then
 * points them at the item's page or image and starts them for a result. createIntent only fills
 * extras. startItemWithOptions sets the data from itemUri just before launching, so callers may
 * add extras in between.
 */
package itemlaunch

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Opens an item on its own screen: its page (or, without one, its image) in the browser. */
object ItemIntents {
    fun createIntent(context: Context, itemId: String, sectionId: String, navFrom: String, launchFlag: Boolean, filter: UsageEvent.Filter?): Intent =
        Intent(Intent.ACTION_VIEW)
            .putExtra("extra_item_id", itemId)
            .putExtra("extra_section_id", sectionId)
            .putExtra("extra_nav_from", navFrom)
            .putExtra("extra_filter", filter?.name)
            .apply { if (launchFlag) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }

    fun startItem(activity: FlipboardActivity, item: FeedItem, section: Section, intent: Intent, requestCode: Int) {
        startItemWithOptions(activity, item, section, intent, requestCode, null)
    }

    fun startItemWithOptions(activity: FlipboardActivity, item: FeedItem, section: Section, intent: Intent, requestCode: Int, options: Bundle?) {
        intent.data = itemUri(item)
        activity.startActivityForResult(intent, requestCode, options)
    }

    /**
     * Falls back to the available image's best URL when sourceURL is null or empty. For example,
     * sourceURL "" with an image picks the image URL.
     */
    fun itemUri(item: FeedItem): Uri = Uri.parse(item.sourceURL?.takeIf { it.isNotEmpty() } ?: item.availableImage?.bestUrl.orEmpty())
}
