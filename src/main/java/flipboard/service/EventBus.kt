package flipboard.service

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** Posts events to whoever subscribes to [events] at the time; any thread may post. */
class EventBus<T : Any> {
    private val subject = PublishSubject.create<T>().toSerialized()

    fun post(event: T) = subject.onNext(event)

    fun events(): Observable<T> = subject
}
