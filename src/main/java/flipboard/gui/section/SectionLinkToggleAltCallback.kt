/*
 * Mirrors a selection toggle into a shared link set: true adds this link and false removes it.
 * Adding a link that is already there changes nothing.
 */
package flipboard.gui.section

import flipboard.model.FeedSectionLink

private class SectionLinkToggleAltCallback(
        private val links: MutableSet<FeedSectionLink>, private val link: FeedSectionLink
) : (Boolean) -> Unit {
    override fun invoke(isSelected: Boolean) {
        if (isSelected) {
            links.add(link)
        } else {
            links.remove(link)
        }
    }
}
