package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.gui.section.FastSectionSwitcher
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import usage.UsageEvents

/** The sheet about a topic, profile, board or magazine: the section switcher with its options. */
object BoardMenuSheet {
    @JvmStatic
    fun show(activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData, navFrom: String) {
        UsageEvents.create(navFrom, "section_menu")
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .set(UsageEvent.CommonEventData.method, method)
            .submit()
        FastSectionSwitcher(activity, section, navFrom = navFrom).show()
    }
}

/** The menu of a board opened from its masthead. */
fun showBoardMenu(activity: FlipboardActivity, section: Section, navFrom: String) {
    BoardMenuSheet.show(activity, section, UsageEvent.MethodEventData.overflow_menu, navFrom)
}
