/*
 * Mirrors a selection toggle into a shared section set: true adds this section and false removes
 * it. Repeats have no effect.
 */
package flipboard.gui.section

import flipboard.service.Section

private class SectionToggleCallback(
        private val sections: MutableSet<Section>, private val section: Section
) : (Boolean) -> Unit {
    override fun invoke(isSelected: Boolean) {
        if (isSelected) {
            sections.add(section)
        } else {
            sections.remove(section)
        }
    }
}
