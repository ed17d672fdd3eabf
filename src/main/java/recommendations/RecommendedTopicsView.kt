package recommendations

import android.content.Context
import android.view.ViewGroup
import flipboard.gui.section.item.BaseItemView

/**
 * Recommended topics: the module's title and a row per topic, side by side.
 */
class RecommendedTopicsView(context: Context, parent: ViewGroup?) : BaseItemView(context)
