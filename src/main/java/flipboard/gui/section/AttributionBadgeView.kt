package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import flipboard.app.R

/** A small mark telling which outside service an entry comes from. */
class AttributionBadgeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {

    enum class BadgeType { TWEET, TOOT }

    fun setAttribution(type: BadgeType) {
        setImageResource(if (type == BadgeType.TWEET) R.drawable.badge_tweet else R.drawable.badge_toot)
    }
}
