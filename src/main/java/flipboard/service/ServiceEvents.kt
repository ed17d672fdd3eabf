package flipboard.service

import flipboard.model.Account

/** What happened to the user's account and follows; posted on [UserEvents.eventBus]. */
open class ServiceEvent

class FollowingChangedEvent(val section: Section) : ServiceEvent()

class ServiceLoginEvent(val account: Account) : ServiceEvent()

class SectionAddedEvent(val user: User, val remoteId: String) : ServiceEvent()

object UserEvents {
    @JvmField
    val eventBus = EventBus<ServiceEvent>()
}
