package flipboard.gui.section

import com.flipboard.data.models.ValidImage
import flipboard.model.Image

/**
 * List item with view type 1. placeholderRes and actionIconTintAttr default to 0, and dismissAction defaults to null.
 */
class ActionItemModel(
    val title: String?,
    val subtitle: String?,
    val description: String? = null,
    val image: Image? = null,
    val validImage: ValidImage? = null,
    val actionIconRes: Int,
    val circleCrop: Boolean,
    val openItem: () -> Unit,
    val placeholderRes: Int = 0,
    val actionIconTintAttr: Int = 0,
    val dismissAction: (() -> Unit)? = null,
): ListItemBase(1) {
}
