package rx

import helpers.ErrorReporter
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.rxjava3.observers.DisposableObserver

/**
 * An observer for streams whose results the caller handles upstream (doOnNext ...): it only keeps
 * the subscription going and reports failures. Serves RxJava 2 streams as an [Observer] and
 * RxJava 3 streams as a [DisposableObserver].
 */
open class ObserverAdapter<T : Any> : DisposableObserver<T>(), Observer<T> {
    override fun onSubscribe(d: Disposable) {}

    override fun onNext(t: T) {}

    override fun onError(e: Throwable) = ErrorReporter.report(e, "stream failed")

    override fun onComplete() {}
}
