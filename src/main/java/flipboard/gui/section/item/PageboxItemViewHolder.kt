package flipboard.gui.section.item

import flipboard.model.SidebarGroup

/**
 * A slot showing a pagebox; the page hands it the group's pagebox when binding.
 */
interface PageboxItemViewHolder : SectionItem {
    var pagebox: SidebarGroup?
}
