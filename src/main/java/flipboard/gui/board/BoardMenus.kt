/*
 * Adds follow, contributor and leave entries to a PopupMenuBuilder, choosing them from the current
 * user's state at the moment the menu is built. Each entry's click does its work through the user,
 * the contributor helpers or the contributors screen, and then calls onDone.
 */
package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.PopupMenuBuilder
import flipboard.gui.section.removeSelfFromContributors
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import utils.ContributorsNavigator

/** Options of a topic or board and of a magazine, added to a section's options menu; each calls onDone after acting. */
object BoardMenus {
    /** Follow or unfollow the topic or board. */
    @JvmStatic
    fun addTopicOptions(
        menu: PopupMenuBuilder, activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData,
        navFrom: String, onDone: () -> Unit,
    ) {
        val user = FlipboardManager.instance.user
        // The follow state is read once, when the menu is built, so exactly one of the two entries
        // appears, and a later click acts on that choice.
        if (section.isFollowed) {
            menu.addItem(R.string.unfollow_section) {
                user.unfollowSection(section, true, navFrom, null, null)
                onDone()
            }
        } else {
            menu.addItem(R.string.follow_button_follow) {
                user.followSection(section, true, navFrom, null, null)
                onDone()
            }
        }
    }

    /** The owner invites and manages contributors; a contributor may leave. */
    @JvmStatic
    fun addMagazineOptions(
        menu: PopupMenuBuilder, activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData,
        navFrom: String, onDone: () -> Unit,
    ) {
        val user = FlipboardManager.instance.user
        // Ownership is tested first, so an owner who is also a contributor gets the invite and
        // manage entries but no leave entry. A user who is neither an owner nor a contributor gets
        // no entries from this method.
        if (section.isOwnedBy(user)) {
            menu.addItem(R.string.add_contributors_title) {
                BoardActivityHelper.inviteContributors(activity, section, null, navFrom)
                onDone()
            }
            menu.addItem(R.string.manage_contributors) {
                ContributorsNavigator.openManageContributors(activity, section.remoteId, navFrom)
                onDone()
            }
        } else if (user.isMagazineContributor(section.meta.magazineTarget)) {
            menu.addItem(R.string.remove_self_from_group) {
                removeSelfFromContributors(activity, section)
                onDone()
            }
        }
    }
}
