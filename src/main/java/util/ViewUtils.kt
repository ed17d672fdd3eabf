/*
 * Finds the FlipboardActivity behind a view, and ties RxJava 2 streams to a view's attachment or a
 * lifecycle owner's destruction. Each binding uses takeUntil with a signal stream. That stream
 * adds a listener on subscription and removes it when cancelled, so the listener lives only as
 * long as the subscription.
 */
package util

import android.content.Context
import android.content.ContextWrapper
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import flipboard.activities.FlipboardActivity
import io.reactivex.Flowable
import io.reactivex.Observable

object ViewUtils {
    /** The activity a view lives in; every screen of the app is a [FlipboardActivity]. */
    fun getActivity(view: View): FlipboardActivity {
        var context: Context = view.context
        // The view's context chain must contain a FlipboardActivity. Otherwise the unwrapping
        // reaches a context that is not a ContextWrapper, and the cast throws.
        while (context !is FlipboardActivity) {
            context = (context as ContextWrapper).baseContext
        }
        return context
    }

    fun <T : Any> bindTo(observable: Observable<T>, view: View): Observable<T> = observable.bindTo(view)

    /** Ends the stream when the owner (an activity or fragment) is destroyed. */
    fun <T : Any> bindToLifecycle(flowable: Flowable<T>, owner: LifecycleOwner): Flowable<T> =
        flowable.takeUntil(destroyed(owner).toFlowable(io.reactivex.BackpressureStrategy.LATEST))

    @JvmStatic
    fun <T : Any> bindToLifecycle(observable: Observable<T>, owner: LifecycleOwner): Observable<T> =
        observable.takeUntil(destroyed(owner))

    /**
     * This never completes on its own. takeUntil ends the source on the first ON_DESTROY and
     * disposes this stream, which removes the observer through setCancellable.
     */
    private fun destroyed(owner: LifecycleOwner): Observable<Unit> = Observable.create { emitter ->
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) emitter.onNext(Unit)
        }
        owner.lifecycle.addObserver(observer)
        emitter.setCancellable { owner.lifecycle.removeObserver(observer) }
    }
}

fun View.asFlipboardActivity(): FlipboardActivity = ViewUtils.getActivity(this)

/** Ends the stream when the view is detached from its window. */
fun <T : Any> Observable<T>.bindTo(view: View): Observable<T> = takeUntil(Observable.create<Unit> { emitter ->
    val listener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {}
        // Any detach fires the signal, so a view attached again later does not restart the stream.
        override fun onViewDetachedFromWindow(v: View) = emitter.onNext(Unit)
    }
    view.addOnAttachStateChangeListener(listener)
    emitter.setCancellable { view.removeOnAttachStateChangeListener(listener) }
})
