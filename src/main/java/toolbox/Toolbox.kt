/*
 * Collects small static helpers: default-locale string formatting, a null-safe emptiness check,
 * screen size in pixels, a non-null placeholder for streams, and RxJava 3 scheduler shortcuts.
 */
package toolbox

import android.content.res.Resources
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.Locale

object Format {
    /** Fills the %s / %d / %1$s ... placeholders of a template. */
    @JvmStatic
    fun format(template: String, vararg args: Any?): String = String.format(Locale.getDefault(), template, *args)
}

object StringUtil {
    @JvmStatic
    fun isEmpty(text: CharSequence?): Boolean = text.isNullOrEmpty()
}

object DeviceUtil {
    @JvmStatic
    fun getScreenWidth(): Int = Resources.getSystem().displayMetrics.widthPixels

    @JvmStatic
    fun getScreenHeight(): Int = Resources.getSystem().displayMetrics.heightPixels
}

/** Stands in for "nothing" inside streams, which can't carry null. */
object Sentinel {
    /**
     * There is a single private instance, so a received value can be recognised with === against
     * value().
     */
    private val VALUE = Any()

    fun value(): Any = VALUE
}

fun Collection<*>?.hasItems(): Boolean = !isNullOrEmpty()

fun <T : Any> Observable<T>.withIoScheduler(): Observable<T> = subscribeOn(Schedulers.io())

/**
 * observeOn only moves downstream work to the main thread. Pair it with withIoScheduler to run the
 * upstream off it.
 */
fun <T : Any> Observable<T>.withMainScheduler(): Observable<T> = observeOn(AndroidSchedulers.mainThread())
