package menus

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.PopupMenuBuilder
import flipboard.gui.board.BoardActivityHelper
import flipboard.io.SectionStore
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import rx.ObserverAdapter

/** Options every section's menu may offer; each calls onDone after acting. */
object SectionMenus {
    /** [allowShare]: share the section's link (shareable sections); [allowRemove]: remove it from the user's sections. */
    @JvmStatic
    fun addSectionOptions(
        menu: PopupMenuBuilder, activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData,
        navFrom: String, allowShare: Boolean, allowRemove: Boolean, onDone: () -> Unit,
    ) {
        if (allowShare && section.isShareable()) {
            menu.addItem(R.string.share) {
                BoardActivityHelper.shareSection(activity, section, navFrom)
                onDone()
            }
        }
        if (allowRemove && section.isRemovable() && section.isFollowed) {
            menu.addItem(R.string.remove_from_home) {
                SectionStore.removeSection(section).subscribe(ObserverAdapter())
                onDone()
            }
        }
    }
}
