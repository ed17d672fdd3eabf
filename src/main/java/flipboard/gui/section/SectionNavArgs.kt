/*
 * Bundles an activity, an optional section and a navFrom string with header, filter and stack
 * options. The short constructor sets those three to false, null and false.
 */
package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

class SectionNavArgs(
    val flipboardActivity: FlipboardActivity,
    val section: Section?,
    val navFrom: String,
    val hidingHeader: Boolean = false,
    val filter: UsageEvent.Filter? = null,
    val replaceStack: Boolean = false,
) {
    constructor(flipboardActivity: FlipboardActivity, section: Section?, navFrom: String) :
        this(flipboardActivity, section, navFrom, false, null, false)
}
