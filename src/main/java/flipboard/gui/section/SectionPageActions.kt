package flipboard.gui.section

import android.app.Activity
import com.google.android.material.snackbar.Snackbar
import flipboard.app.R
import flipboard.flip.FlipView
import flipboard.service.FlipboardManager
import flipboard.service.Section
import ui.WebLinks

/**
 * Once past the cover, a section the user doesn't follow offers to follow it.
 */
fun onFirstItemPageReached(activity: Activity?, section: Section) {
    val user = FlipboardManager.instance.user
    if (activity == null || user.isFollowing(section) || !section.canFollow(user)) return
    Snackbar.make(activity.findViewById(android.R.id.content), activity.getString(R.string.follow_prompt_message, section.title), Snackbar.LENGTH_LONG)
        .setAction(R.string.follow_prompt_action) { user.followSection(section, true, "first_item_page", null, null) }
        .show()
}

/**
 * After a jump to the first page, offers to go back to the page at [index]; nothing to go back to
 * from the first page.
 */
fun showReturnSnackbar(pager: FlipView, index: Int): Snackbar? {
    if (index <= 0) return null
    return Snackbar.make(pager, R.string.return_snackbar_message, Snackbar.LENGTH_LONG)
        .setAction(R.string.return_snackbar_action) { pager.flipToPage(index, true) }
        .also { it.show() }
}

/**
 * Opens the web site the section comes from.
 */
fun openSectionSite(activity: Activity, section: Section) {
    WebLinks.open(activity, section.title.orEmpty(), section.meta.sourceURL, "layout")
}
