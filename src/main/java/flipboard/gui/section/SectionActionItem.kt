/*
 * Pairs an action name, optional label and icon with the callback to run.
 */
package flipboard.gui.section

class SectionActionItem(val actionName: String, val label: String?, val iconRes: Int, val doAction: () -> Unit) : ListItemBase(1)
