package ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.section.AttributionBadgeView

/** One row of an action list: the row itself, its icon, title, service badge and check mark. */
class ActionItemViewHolder(val selectView: View) {
    val iconView: ImageView = selectView.findViewById(R.id.action_item_icon)
    val titleView: TextView = selectView.findViewById(R.id.action_item_title)
    val badgeView: AttributionBadgeView = selectView.findViewById(R.id.action_item_badge)
    val checkView: ImageView = selectView.findViewById(R.id.action_item_check)
}
