/*
 * Keeps a shared link set in step with a toggle: selecting adds this link, deselecting removes it,
 * and repeated calls change nothing.
 */
package flipboard.gui.section

import flipboard.model.FeedSectionLink

private class SectionLinkToggleCallback(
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
