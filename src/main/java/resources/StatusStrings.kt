/*
 * Holds string resource ids for five status menu options and four slot labels. They are named by
 * position only, so callers choose them by order.
 */
package resources

import flipboard.app.R

object StatusStrings {
    const val firstMenuOption = R.string.status_menu_first
    const val secondMenuOption = R.string.status_menu_second
    const val thirdMenuOption = R.string.status_menu_third
    const val fourthMenuOption = R.string.status_menu_fourth
    const val fifthMenuOption = R.string.status_menu_fifth
    const val firstSlotLabel = R.string.status_slot_first
    const val secondSlotLabel = R.string.status_slot_second
    const val thirdSlotLabel = R.string.status_slot_third
    const val fourthSlotLabel = R.string.status_slot_fourth
}
