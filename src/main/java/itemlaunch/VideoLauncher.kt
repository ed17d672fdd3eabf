package itemlaunch

import android.net.Uri
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.toolbox.usage.UsageEvent

object VideoLauncher {
    /**
     * Plays the item's video file in a video player, or opens its page when there is no file. The
     * linked section's remote id goes along when there is one.
     */
    fun openVideo(
        activity: FlipboardActivity, sectionId: String, linkRemoteId: String?, itemId: String, item: FeedItem, videoUrl: String?,
        navFrom: String, autoPlay: Boolean, launchFlag: Boolean, filter: UsageEvent.Filter?,
    ) {
        val intent = ItemIntents.createIntent(activity, itemId, sectionId, navFrom, launchFlag, filter)
            .putExtra("extra_link_remote_id", linkRemoteId)
            .putExtra("extra_auto_play", autoPlay)
        if (videoUrl != null) {
            intent.setDataAndType(Uri.parse(videoUrl), "video/*")
        } else {
            intent.data = Uri.parse(item.sourceURL.orEmpty())
        }
        activity.startActivity(intent)
    }
}
