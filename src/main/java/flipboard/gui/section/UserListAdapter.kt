/*
 * Shows the fragment's people in a RecyclerView. The adapter reads the fragment's items and
 * hasMore on every call, so the count and the view types always follow the fragment's current
 * state. User rows get UserViewHolder. One extra footer row, which binds nothing, marks that more
 * remain. Binding a row finds or creates the person's section, then hands that section to both the
 * follow button and the tap navigation.
 */
package flipboard.gui.section

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.R
import flipboard.gui.FollowButton
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.util.ImageLoader

/**
 * The people of a [FindFriendsFragment]: a row with a follow button for each of its items, then a
 * loading row while more pages remain.
 */
class UserListAdapter(
    private val fragment: FindFriendsFragment,
    private val sourceName: String?,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Source reported to follow and navigation; "find_friends" when no source name was given.
     */
    private val navFrom: String get() = sourceName ?: "find_friends"

    /**
     * With 20 items and hasMore set, this gives 21 rows, and position 20 becomes the footer.
     */
    override fun getItemCount() = fragment.items.size + if (fragment.hasMore) 1 else 0

    override fun getItemViewType(position: Int) = if (position < fragment.items.size) TYPE_USER else TYPE_FOOTER

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_USER) {
            UserViewHolder(inflater.inflate(R.layout.user_list_item, parent, false))
        } else {
            // The footer has no data, so onBindViewHolder skips it because it is not a
            // UserViewHolder.
            object : RecyclerView.ViewHolder(inflater.inflate(R.layout.user_list_footer, parent, false)) {}
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is UserViewHolder) {
            holder.bind(fragment.items[position])
        }
    }

    private inner class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val avatar: ImageView = itemView.findViewById(R.id.user_list_item_avatar)
        private val name: TextView = itemView.findViewById(R.id.user_list_item_name)
        private val description: TextView = itemView.findViewById(R.id.user_list_item_description)
        private val followButton: FollowButton = itemView.findViewById(R.id.user_list_item_follow)

        fun bind(link: FeedSectionLink) {
            // A link without a feed type is treated as a profile. The same section instance backs
            // both the follow button and the row's tap.
            val section = FlipboardManager.instance.user.findOrCreateSection(
                link.remoteid, link.feedType ?: "profile", link.title, link.service, link.image?.bestUrl, false
            )
            ImageLoader.with(itemView.context).placeholder(R.drawable.avatar_placeholder).circleCrop().load(link.image).into(avatar)
            // Falls back to the author display name when the link has no title.
            name.text = link.title ?: link.authorDisplayName
            description.text = link.description
            description.visibility = if (link.description.isNullOrEmpty()) View.GONE else View.VISIBLE
            followButton.feedId = link.remoteid
            followButton.from = navFrom
            followButton.section = section
            itemView.setOnClickListener { SectionNavigator.forSection(section).start(itemView.context, navFrom) }
        }
    }

    private companion object {
        const val TYPE_USER = 0
        const val TYPE_FOOTER = 1
    }
}
