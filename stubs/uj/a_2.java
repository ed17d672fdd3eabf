package uj;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;

/**
 * Stands in for the lifecycle-binding library the app uses (under its hidden name): a stream passed
 * through c(owner) ends when the owner (an activity or fragment) is destroyed.
 */
public final class a_2 {
    private a_2() {
    }

    public static <T> ObservableTransformer<T, T> c(final LifecycleOwner owner) {
        return upstream -> upstream.takeUntil(destroyed(owner));
    }

    private static Observable<Lifecycle.Event> destroyed(final LifecycleOwner owner) {
        return Observable.create(emitter -> {
            final Lifecycle lifecycle = owner.getLifecycle();
            if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
                emitter.onNext(Lifecycle.Event.ON_DESTROY);
                return;
            }
            final LifecycleEventObserver observer = (source, event) -> {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    emitter.onNext(event);
                }
            };
            lifecycle.addObserver(observer);
            emitter.setCancellable(() -> lifecycle.removeObserver(observer));
        });
    }
}
