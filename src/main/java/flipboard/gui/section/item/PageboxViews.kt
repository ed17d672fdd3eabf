package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import flipboard.activities.FindFriendsActivity
import flipboard.model.SidebarGroup
import flipboard.service.ApiClient

/**
 * A pagebox: its title and a row per entry, stacked.
 */
open class PageboxList @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    BaseItemView(context, attrs), PageboxItemViewHolder {

    init {
        horizontalChildren = false
    }

    override var pagebox: SidebarGroup? = null
        set(value) {
            field = value
            if (value != null) {
                setTextOrGone(titleView, value.title)
                showRows(value.items.orEmpty().mapNotNull { entry -> entry?.title?.let { it to entry } })
            }
        }
}

class PageboxGrid(context: Context, attrs: AttributeSet?) : PageboxList(context, attrs)

/**
 * The entries side by side.
 */
class PageboxPaginatedCarousel(context: Context, attrs: AttributeSet?) : PageboxList(context, attrs) {
    init {
        horizontalChildren = true
    }
}

/**
 * A pagebox asking the user to do something (create an account, find friends ...): its title and
 * its first entry as the message. Tapping the find friends message opens find friends for the
 * entry's service.
 */
class PageboxMessageView(context: Context) : PageboxList(context) {
    override var pagebox: SidebarGroup?
        get() = super.pagebox
        set(value) {
            super.pagebox = value
            showRows(emptyList())
            setTextOrGone(textView, value?.items?.firstOrNull()?.title)
            if (value?.pageboxHints?.type == "pageboxFindFriends") {
                setOnClickListener {
                    val service = value.items?.firstOrNull()?.service ?: "flipboard"
                    context.startActivity(FindFriendsActivity.createIntent(context, ApiClient.ListType.SUGGESTED_FOLLOWERS, service))
                }
            }
        }
}
