/*
 * Counters and timers are reset by onVisitStarted and reported by onVisitEnded, and onPaused and
 * onResumed mark the spans that are left out of the time. While a visit runs, the handler adds the
 * reading time posted on the shared bus for the visited section's remote id. That subscription is
 * disposed at the next start or at the end. Counts of newly seen items go out on one bus in the
 * companion, so a listener there gets counts from every handler.
 */
package flipboard.gui.section

import android.os.SystemClock
import flipboard.model.FeedItem
import flipboard.service.EventBus
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

/**
 * Counts one visit of a feed: time spent (paused time left out, reading time posted on
 * [sectionTimeSpentBus] added), pages flipped, items clicked and items seen, and reports them
 * when the visit ends. Previews report nothing.
 */
class FeedActionsHandler(
    private val isPreview: Boolean,
    private val section: Section?,
    private val originalSection: Section?,
    private val item: FeedItem?,
    private val filter: UsageEvent.Filter?,
) {
    /**
     * The count is the number of items newly seen in one trackVisibleItems call, not a running
     * total.
     */
    class ItemCountEvent(val sectionId: String, val count: Int)

    var pagesFlipped = 0
    var itemsClicked = 0
    var itemsSeen = 0

    /**
     * This holds the section of the running visit and is null between visits; trackFeedItemViews
     * uses it last.
     */
    private var visitSection: Section? = null
    private var visitStart = 0L
    /**
     * A value of 0 marks that no pause is open.
     */
    private var pausedAt = 0L
    private var pausedTime = 0L
    private var readingTime = 0L
    private var readingTimes: Disposable? = null
    private val seenItems = HashSet<FeedItem>()
    private val viewedItems = HashSet<FeedItem>()

    fun onVisitStarted(section: Section, navFrom: String) {
        visitSection = section
        pagesFlipped = 0
        itemsClicked = 0
        itemsSeen = 0
        seenItems.clear()
        viewedItems.clear()
        visitStart = SystemClock.elapsedRealtime()
        pausedAt = 0
        pausedTime = 0
        readingTime = 0
        // The old subscription is disposed first, so a second start does not leave it adding
        // reading time to this visit.
        readingTimes?.dispose()
        readingTimes = sectionTimeSpentBus.events()
            .filter { it.sectionId == section.remoteId }
            .subscribe { readingTime += it.timeSpent }
        if (!isPreview) {
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.filter, filter)
                .set(UsageEvent.CommonEventData.item_id, item?.id)
                .submit()
        }
    }

    fun onVisitEnded(section: Section, navFrom: String) {
        // Any open pause is closed first, so a visit that ends while paused leaves that pause out.
        // For example, a visit started at 0 s, paused at 40 s and ended at 50 s gives 40 s plus
        // the reading time.
        onResumed()
        readingTimes?.dispose()
        readingTimes = null
        visitSection = null
        if (!isPreview) {
            UsageEvent.create(UsageEvent.EventAction.viewed, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.filter, filter)
                .set(UsageEvent.CommonEventData.time_spent, SystemClock.elapsedRealtime() - visitStart - pausedTime + readingTime)
                .set(UsageEvent.CommonEventData.pages_flipped, pagesFlipped)
                .set(UsageEvent.CommonEventData.items_clicked, itemsClicked)
                .set(UsageEvent.CommonEventData.number_items, itemsSeen)
                .submit()
        }
    }

    /**
     * Repeated pause calls keep the first start time, so the gap is counted only once.
     */
    fun onPaused() {
        if (pausedAt == 0L) pausedAt = SystemClock.elapsedRealtime()
    }

    fun onResumed() {
        if (pausedAt != 0L) {
            pausedTime += SystemClock.elapsedRealtime() - pausedAt
            pausedAt = 0
        }
    }

    /**
     * Items seen for the first time in this visit are counted on [itemCountEvents].
     */
    fun trackVisibleItems(items: List<FeedItem>, section: Section, navFrom: String) {
        // HashSet.add is true only for an item not yet seen in this visit, so repeats are not
        // counted; this depends on FeedItem's equals and hashCode. Nothing is posted when the
        // count is 0.
        val count = items.count { seenItems.add(it) }
        if (count > 0) itemCounts.post(ItemCountEvent(section.remoteId, count))
    }

    /**
     * Reports each item shown in a compact item view once per visit.
     */
    fun trackFeedItemViews(items: List<FeedItem>) {
        if (isPreview) return
        // The original section comes first, then the section the handler was built with, then the
        // visit's section. If all three are null, null is passed as the section id.
        val reportedSection = originalSection ?: section ?: visitSection
        // The item is reported only the first time it is added to viewedItems in this visit.
        items.filter { viewedItems.add(it) }.forEach {
            UsageEvent.create(UsageEvent.EventAction.viewed, UsageEvent.EventCategory.item)
                .set(UsageEvent.CommonEventData.item_id, it.id)
                .set(UsageEvent.CommonEventData.section_id, reportedSection?.remoteId)
                .set(UsageEvent.CommonEventData.filter, filter)
                .submit()
        }
    }

    companion object {
        /**
         * Every handler shares this bus. Outside code can only listen, through itemCountEvents.
         */
        private val itemCounts = EventBus<ItemCountEvent>()

        /**
         * Counts of items newly seen, by section remote id.
         */
        val itemCountEvents: Observable<ItemCountEvent>
            get() = itemCounts.events()

        /**
         * Time spent reading an item outside the feed, by section id.
         */
        val sectionTimeSpentBus = EventBus<SectionTimeSpent>()
    }
}
