package flipboard.gui

import android.content.Context
import com.google.android.material.bottomsheet.BottomSheetDialog

/** A bottom sheet that opens at half the screen's height and can be expanded to its full content. */
class ExpandableBottomSheetDialog(context: Context) : BottomSheetDialog(context) {
    init {
        behavior.peekHeight = context.resources.displayMetrics.heightPixels / 2
    }
}
