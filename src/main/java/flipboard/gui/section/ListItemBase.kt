/*
 * Base for list items; each subclass supplies its view type number.
 */
package flipboard.gui.section

sealed class ListItemBase(
    val viewType: Int
) {
}
