package flipboard.gui.section

import android.os.Bundle
import device.DeviceInfo
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.fetchMore
import flipboard.service.fetchNew
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import tracking.ItemTracker
import java.util.UUID

/**
 * Lays a section's items out into pages for the current page size, hands every new page list to
 * [onGroups], and loads more items when the reader nears the last page.
 */
class SectionPresenter(
    private val section: Section,
    private val onGroups: (List<Group>) -> Unit,
    isEmbedded: Boolean,
    activity: FlipboardActivity,
    private val isPreview: Boolean,
    paginator: FeedActionsHandler,
    navFrom: String,
    showBadge: Boolean,
) {
    /**
     * Tracks clicks on items while the feed is shown full screen.
     */
    inner class PageItemTracker {
        private var active = false

        fun setActive(active: Boolean) {
            this.active = active
        }

        fun onItemClicked(item: FeedItem) {
            if (active) ItemTracker.trackItemClick(section, item, currentPage)
        }
    }

    val trackingId: String = UUID.randomUUID().toString()
    val itemTracker = PageItemTracker()
    private var groups: List<Group> = emptyList()
    private var width = 0
    private var height = 0
    private var currentPage = 0
    private var started = false
    private var adRequested = false
    /** The section's full-page ad and the page it goes on: after the pages built when it came. */
    private var adPage: Pair<Int, AdManager.AdHolder>? = null
    private var fetching = false
    private val subscriptions = CompositeDisposable()

    val hasSavedState: Boolean
        get() = width > 0 && height > 0

    val hasNextPage: Boolean
        get() = currentPage < groups.size - 1

    init {
        subscriptions.add(section.itemEventBus.events()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { event ->
                if (event is Section.SectionItemEvent.FetchEnded) {
                    fetching = false
                    rebuild()
                }
            })
    }

    fun saveState(): Bundle = Bundle().apply {
        putInt("page_width", width)
        putInt("page_height", height)
    }

    /**
     * Lays out the pages at once, for the saved page size when there is one, so a saved page
     * index can be restored right after.
     */
    fun restoreState(state: Bundle?) {
        if (state != null) {
            width = state.getInt("page_width")
            height = state.getInt("page_height")
            DeviceInfo.setPageSize(width, height)
        }
        started = true
        rebuild()
        loadMoreIfNeeded()
    }

    fun onSizeChanged(width: Int, height: Int) {
        if (width <= 0 || height <= 0 || (width == this.width && height == this.height)) return
        this.width = width
        this.height = height
        DeviceInfo.setPageSize(width, height)
        rebuild()
    }

    fun onPageChanged(position: Int) {
        currentPage = position
    }

    fun onPageSettled(position: Int) {
        currentPage = position
        loadMoreIfNeeded()
    }

    fun setVisible(visible: Boolean) {
        if (visible) loadMoreIfNeeded()
    }

    fun onGroupAdded(groupId: String) {
        if (section.items.any { it.id == groupId }) rebuild()
    }

    /**
     * A page has left the screen: items hidden while it was shown are dropped from the layout.
     */
    fun onGroupShown(group: Group) {
        if (group.items.any { section.isItemHidden(it) }) rebuild()
    }

    fun destroy() {
        subscriptions.dispose()
    }

    private fun loadMoreIfNeeded() {
        if (!started || isPreview || fetching || section.isEOF || currentPage < groups.size - LOAD_MORE_PAGES) return
        fetching = true
        if (section.items.isEmpty()) fetchNew(section, false, false) else fetchMore(section, false)
    }

    private fun isFranchise(item: FeedItem): Boolean {
        return item.isGroup && !item.items.isNullOrEmpty() && !item.isDiscoMod
            && item.groupType != "recommendedTopics" && item.groupType != "recommendedMagazines"
            && !(item.isRoundUp && FlipboardManager.instance.isTablet)
    }

    private fun rebuild() {
        if (!started) return
        val built = ArrayList<Group>()
        val items = section.items.filterTo(ArrayList()) { !section.isItemHidden(it) }
        // The pageboxes come with the section's feed, so they are read as it is now.
        val boxes = section.sidebarGroupList.filterTo(ArrayList()) { it.pageboxHints != null }
        while (items.isNotEmpty()) {
            // Numbering goes on from the last numbered page.
            val lastNumbered = built.lastOrNull { it.firstItemDisplayNumber > 0 }
            val displayNumber = if (lastNumbered == null) 1 else lastNumbered.firstItemDisplayNumber + lastNumbered.items.size
            val first = items[0]
            if (isFranchise(first)) {
                built += GroupBuilder.buildFranchiseGroups(section, first, built, displayNumber, built.size + 1)
                items.removeAt(0)
            } else {
                // A page takes items only up to the next franchise, which gets pages of its own.
                val run = items.takeWhile { !isFranchise(it) }
                val (group, placed) = GroupBuilder.buildPageGroup(section, run, built, boxes, displayNumber, built.size + 1, true)
                group ?: break
                built += group
                val left = items.size
                items.removeAll(placed)
                if (items.size == left && !group.isPageboxUsed) items.removeAt(0)
            }
        }
        adPage?.let { (index, ad) -> built.add(minOf(index, built.size), GroupBuilder.createAdGroup(section, ad)) }
        if (!adRequested && built.isNotEmpty()) {
            adRequested = true
            subscriptions.add(AdManager.requestFullPageAd(section) { ad ->
                adPage = groups.count { it.pageType == Group.GroupPageType.REGULAR } to ad
                rebuild()
            })
        }
        if (!section.isEOF) {
            built += GroupBuilder.createLoadingGroup()
        } else if (built.isEmpty()) {
            built += GroupBuilder.createNoContentGroup()
        }
        groups = built
        onGroups(built)
    }

    companion object {
        /**
         * More items are loaded once the reader is this many pages from the end.
         */
        private const val LOAD_MORE_PAGES = 3
    }
}
