/*
 * Opens, from an activity, a section's info sheet, a profile's feed or a magazine's contributors
 * list.
 */
package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.gui.MagazineInfoSheet
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedSectionLink
import flipboard.service.Section
import utils.ContributorsNavigator

object ActionUtil {
    fun openSectionDetails(section: Section, activity: FlipboardActivity) {
        // The sheet is shown through the activity's supportFragmentManager with the tag "Magazine
        // Info".
        MagazineInfoSheet.newInstance(section).show(activity.supportFragmentManager, "Magazine Info")
    }

    fun openProfile(activity: FlipboardActivity, profile: FeedSectionLink) {
        SectionNavigator.forFeedLink(profile).start(activity, "layout")
    }

    object Contributors {
        /** The list of the magazine's contributors (the row shows for magazines the user doesn't own). */
        fun show(activity: FlipboardActivity, magazineId: String, authorUsername: String?, section: Section) {
            // The contributors are looked up by the section's remote id alone.
            ContributorsNavigator.showContributors(activity, section.remoteId)
        }
    }
}
