/*
 * Header row data: a title, an optional subtitle and a tap callback.
 */
package flipboard.gui.section

internal class HeaderItem constructor(
    val title: String?,
    val subtitle: String? = null,
    val doAction: () -> Unit = {}
) : ListItemBase(0)
