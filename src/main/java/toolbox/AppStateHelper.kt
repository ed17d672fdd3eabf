/*
 * Counts started activities through one lifecycle callback, registered on the first read of
 * events. It emits Foreground when the count leaves zero and Background when it returns to zero.
 * Nothing is tracked before that first read, and because PublishSubject replays nothing,
 * subscribers miss earlier changes.
 */
package toolbox

import android.app.Activity
import android.app.Application
import android.os.Bundle
import flipboard.service.FlipboardManager
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Tells when the app comes to the foreground (its first activity starts) and goes to the
 * background (its last started activity stops).
 */
object AppStateHelper {
    sealed class Event {
        object Foreground : Event()
        object Background : Event()
    }

    private val subject = PublishSubject.create<Event>()
    /**
     * Incremented on start and decremented on stop. When one activity replaces another, the new
     * one starts before the old one stops, so the count stays above zero and no Background is
     * sent.
     */
    private var startedActivities = 0
    private var registered = false

    val events: Observable<Event>
        get() {
            register()
            return subject
        }

    private fun register() {
        if (registered) return
        registered = true
        val application = FlipboardManager.instance.appContext.applicationContext as Application
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                if (startedActivities++ == 0) subject.onNext(Event.Foreground)
            }

            override fun onActivityStopped(activity: Activity) {
                if (--startedActivities == 0) subject.onNext(Event.Background)
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }
}
