package events

import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

object UsageEventFactory {
    /** An event about [item] in [section], with the service the item came from when given. */
    fun create(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section, item: FeedItem?, service: String?): UsageEvent =
        UsageEvent.create(action, category)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .set(UsageEvent.CommonEventData.item_id, item?.id)
            .set(UsageEvent.CommonEventData.service, service)
}
