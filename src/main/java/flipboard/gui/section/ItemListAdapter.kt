/*
 * Shows ListItemBase rows in a RecyclerView. onCreateViewHolder turns each row's viewType into a
 * header holder (0) or a content holder (1), and each holder's bind casts the row to the model it
 * expects. Assigning items sends no change notification from here. Taps go back to callbacks held
 * on the models: doAction, openItem or dismissAction.
 */
package flipboard.gui.section

import resources.R
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import flipboard.util.ImageLoader
import toolbox.ColorUtils
import extensions.UiUtils

internal class ItemListAdapter : RecyclerView.Adapter<ItemListAdapter.BaseViewHolder>() {

    var items: List<ListItemBase> = emptyList()

    override fun getItemCount() = items.size

    /**
     * This must be 0 or 1, or onCreateViewHolder throws IllegalArgumentException.
     */
    override fun getItemViewType(position: Int) = items[position].viewType

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return when (viewType) {
            0 -> HeaderViewHolder(parent)
            1 -> ContentViewHolder(parent)
            else -> throw IllegalArgumentException("Unknown view type: $viewType")
        }
    }

    abstract class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(item: ListItemBase)
    }

    private class HeaderViewHolder(parent: ViewGroup)
        : BaseViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_header, parent, false)) {
        private val titleView = itemView.findViewById<TextView>(R.id.list_header_title)
        private val actionView = itemView.findViewById<TextView>(R.id.list_header_action)

        override fun bind(item: ListItemBase) {
            // A row reporting view type 0 that is not a HeaderItem makes this cast throw
            // ClassCastException.
            val headerItem = item as HeaderItem
            titleView.text = headerItem.title
            UiUtils.setTextOrGone(actionView, headerItem.subtitle)
            // A new listener is attached on each bind, replacing the one left by the previous row,
            // since holders are recycled.
            actionView.setOnClickListener { handleHeaderAction(headerItem, it) }
        }

        private fun handleHeaderAction(headerItem: HeaderItem, view: View) {
            headerItem.doAction()
        }
    }

    private class ContentViewHolder(parent: ViewGroup)
        : BaseViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item, parent, false)) {
        private val iconView = itemView.findViewById<ImageView>(R.id.list_item_icon)
        private val attributionBadge = itemView.findViewById<AttributionBadgeView>(R.id.list_item_icon_badge)
        private val titleView = itemView.findViewById<TextView>(R.id.list_item_title)
        private val descriptionView = itemView.findViewById<TextView>(R.id.list_item_description)
        private val actionView = itemView.findViewById<ImageView>(R.id.list_item_action)

        /**
         * A row of any type not matched below leaves every view as the previous row set it.
         */
        override fun bind(item: ListItemBase) {
            when (item) {
                is HeaderItem -> {
                    // Not handled in this view holder.
                }
                is SectionActionItem -> {
                    iconView.setImageResource(item.iconRes)
                    // Each branch sets badge and action visibility explicitly, because a recycled
                    // holder may still show them from an ActionItemModel row.
                    attributionBadge.visibility = View.GONE
                    titleView.text = item.actionName
                    UiUtils.setTextOrGone(descriptionView, item.label)
                    actionView.visibility = View.GONE
                    // Only this branch sets the row listener to handleDefaultClick, so the cast
                    // there always sees a SectionActionItem.
                    itemView.setOnClickListener { handleDefaultClick(item, it) }
                }
                is ActionItemModel -> {
                    // The builder from circleCrop() is kept only when item.circleCrop is set, so the crop
                    // applies to whichever load follows.
                    var requestManager = ImageLoader.with(itemView.context)
                        .placeholder(item.placeholderRes)
                    if (item.circleCrop) {
                        requestManager = requestManager.circleCrop()
                    }

                    // A non-null validImage is loaded with loadUrl. Otherwise item.image goes
                    // through load, with the same placeholder and optional crop.
                    val validImage = item.validImage
                    if (validImage != null) {
                        requestManager.loadUrl(validImage).into(iconView)
                    } else {
                        requestManager.load(item.image).into(iconView)
                    }

                    // The badge depends on description alone: "twitter" gives TWEET, "mastodon"
                    // gives TOOT, and any other value, null included, hides it.
                    if (item.description == "twitter") {
                        attributionBadge.setAttribution(AttributionBadgeView.BadgeType.TWEET)
                        attributionBadge.visibility = View.VISIBLE
                    } else if (item.description == "mastodon") {
                        attributionBadge.setAttribution(AttributionBadgeView.BadgeType.TOOT)
                        attributionBadge.visibility = View.VISIBLE
                    } else {
                        attributionBadge.visibility = View.GONE
                    }

                    titleView.text = item.title
                    UiUtils.setTextOrGone(descriptionView, item.subtitle)
                    itemView.setOnClickListener { handleLinkClick(item, it) }

                    // An actionIconRes of 0 means no action icon.
                    if (item.actionIconRes != 0) {
                        // getDrawable can return null, in which case setImageDrawable below clears
                        // the icon while it stays visible.
                        val textDrawable = ContextCompat.getDrawable(itemView.context, item.actionIconRes)
                        // A null drawable or an actionIconTintAttr of 0 leaves the icon untinted; otherwise
                        // it is resolved as a theme color.
                        val tintedDrawable = if (textDrawable != null &&
                                item.actionIconTintAttr != 0) {
                            ColorUtils.tint(textDrawable, UiUtils.getThemeColor(itemView.context, item.actionIconTintAttr))
                        } else {
                            textDrawable
                        }
                        actionView.setImageDrawable(tintedDrawable)
                        actionView.visibility = View.VISIBLE
                    } else {
                        actionView.visibility = View.GONE
                    }
                    // Set even when the icon is hidden. With a null dismissAction, a tap does
                    // nothing.
                    actionView.setOnClickListener { handleActionClick(item, it) }
                }
            }
        }

        private fun handleDefaultClick(item: ListItemBase, view: View) {
            val actionItem = item as SectionActionItem
            actionItem.doAction()
        }

        /**
         * Reached only from the ActionItemModel branch, so the cast matches.
         */
        private fun handleLinkClick(item: ListItemBase, view: View) {
            val actionItem = item as ActionItemModel
            actionItem.openItem()
        }

        private fun handleActionClick(item: ListItemBase, view: View) {
            val actionItem = item as ActionItemModel
            actionItem.dismissAction?.invoke()
        }
    }
}
