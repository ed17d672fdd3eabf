package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import membership.JoinPrompt

/** A group's cover: non-members are asked to join first, members get the group's sheet. */
object GroupCoverHelper {
    @JvmStatic
    fun show(activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData, navFrom: String) {
        if (section.meta.isMember) {
            BoardMenuSheet.show(activity, section, method, navFrom)
        } else {
            JoinPrompt.show(activity, section, navFrom)
        }
    }
}
