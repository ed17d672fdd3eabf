package flipboard.util

import extensions.ClipboardHelper
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.Section
import util.stripHtml

object FeedItemUtils {
    /** Copies the post's text, and its link when it has one. */
    fun copyPost(activity: FlipboardActivity, item: FeedItem, section: Section) {
        ClipboardHelper.copyToClipboard(activity, listOfNotNull(item.text?.stripHtml(), item.sourceURL).joinToString("\n"))
        activity.feedbackHint.showMessage(activity.getString(R.string.post_copied))
    }
}
