/*
 * Fills a RecyclerView with one header row followed by one row for each story in the given list.
 * Position 0 maps to view type 0 and the header layout. Every later position maps to type 1 and a
 * story row whose item index is the position minus one. Binding a story row sets its title and
 * publisher text, plus a click handler that opens the item and records the click.
 */
package flipboard.gui.section

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.bindView
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.Section
import resources.R
import tracking.ItemTracker
import util.asFlipboardActivity

class StoryRoundupAdapter(private val context: Context, private val section: Section, private val items: List<FeedItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Only position 0 is the header, so with three items, positions 1 to 3 all get type 1.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            0
        } else {
            1
        }
    }

    override fun getItemCount(): Int {
        // The extra slot is the header, so an empty list still yields one row.
        return this.items.size + 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0) HeaderViewHolder(parent) else StoryViewHolder(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Header rows carry no bound data, so only story holders are filled here.
        if (holder is StoryViewHolder) {
            // Shift past the header: position 3 reads items[2].
            val i = position - 1
            val item = items[i]
            holder.storyTitle.text = item.strippedTitle
            var publisherText = item.authorSectionLink?.title
            // A title that is a CDN address is not shown as the publisher name
            if (publisherText != null && publisherText.contains("cdn.flipboard.com")) {
                publisherText = null
            }
            // Falls back to the item's publisher display name when the link has no title or its
            // title was cleared above.
            if (publisherText == null) {
                publisherText = item.publisherDisplayName()
            }
            holder.storyPublisher.text = publisherText
            holder.similarStoryView.setOnClickListener {
                // When the item has no valid form, nothing is opened, but the click is still
                // tracked below.
                val validItem = item.toValidItem()
                if (validItem != null) {
                    val activity = holder.similarStoryView.asFlipboardActivity()
                    // Here i + 1 equals the adapter position, so the opener and the tracker
                    // receive the same index.
                    openItem(validItem, section, i + 1, activity, false, holder.similarStoryView, "story_roundup")
                }
                ItemTracker.trackItemClick(section, item, position)
            }
        }
    }

    class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.story_roundup_header, parent, false))

    class StoryViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.story_roundup_item, parent, false)) {
        val storyTitle: TextView by bindView(R.id.story_title)
        val storyPublisher: TextView by bindView(R.id.story_publisher)
        val similarStoryView: View by bindView(R.id.similar_story)
    }

}
