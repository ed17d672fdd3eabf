package usage

import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

object SectionUsage {
    fun createEvent(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section): UsageEvent =
        UsageEvent.create(action, category).set(UsageEvent.CommonEventData.section_id, section.remoteId)
}

object UsageEvents {
    /** An event named [action] in the usage context a section or screen gives. */
    fun create(context: Any?, action: String): UsageEvent = UsageEvent(action, context?.toString() ?: "general")
}
