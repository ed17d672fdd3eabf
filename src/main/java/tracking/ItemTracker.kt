/*
 * Builds item usage events through UsageEventFactory with the item's own service and the given
 * position, and submits each one at once. Clicks log tap_item and opens log enter.
 */
package tracking

import events.UsageEventFactory
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Reports taps on items and items opened. */
object ItemTracker {
    fun trackItemClick(section: Section, item: FeedItem, position: Int) {
        UsageEventFactory.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_item, section, item, item.service)
            .set(UsageEvent.CommonEventData.position, position)
            .submit()
    }

    /**
     * Differs from trackItemClick only in its action, enter instead of tap_item.
     */
    fun trackItemOpened(section: Section, item: FeedItem, position: Int) {
        UsageEventFactory.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.enter, section, item, item.service)
            .set(UsageEvent.CommonEventData.position, position)
            .submit()
    }

    /** The id ad reports go under: the ad's impression value. */
    fun getAdTrackingId(ad: Ad): String? = ad.impressionValue
}
