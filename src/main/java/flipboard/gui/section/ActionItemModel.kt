package flipboard.gui.section

import com.flipboard.data.models.ValidImage
import flipboard.model.Image

/**
 * List item with view type 1. index and total default to 0, and dismissAction defaults to null.
 */
class ActionItemModel(
    val title: String?,
    val subtitle: String?,
    val description: String? = null,
    val image: Image? = null,
    val validImage: ValidImage? = null,
    val position: Int,
    val enabled: Boolean,
    val openItem: () -> Unit,
    val index: Int = 0,
    val total: Int = 0,
    val dismissAction: (() -> Unit)? = null,
): ListItemBase(1) {
}
