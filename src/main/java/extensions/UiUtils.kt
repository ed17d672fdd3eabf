/*
 * Holds small helpers used across screens: Rx thread switching, theme and resource colours,
 * drawables, shown-or-gone text, preference reads and the clipboard. The extension functions do
 * the work. The UiUtils object repeats several of them as plain functions taking the receiver as
 * an argument. ioSafe combines the two thread switches so work runs on the io threads and results
 * arrive on the main thread. handleErrors reports an error and replaces it with an empty
 * completion.
 */
package extensions

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import helpers.ErrorReporter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object UiUtils {
    fun <T : Any> observeOnMain(observable: Observable<T>): Observable<T> = observable.observeOnMain()

    fun <T : Any> subscribeOnIo(observable: Observable<T>): Observable<T> = observable.subscribeOnIo()

    /**
     * This moves only the downstream steps onto the io threads, whereas subscribeOnIo moves where
     * the source is subscribed.
     */
    fun <T : Any> observeOnIo(observable: Observable<T>): Observable<T> = observable.observeOn(Schedulers.io())

    fun <T : Any> subscribeOnIoObserveOnMain(observable: Observable<T>): Observable<T> =
        observable.subscribeOnIo().observeOnMain()

    @ColorInt
    fun getColorCompat(context: Context, @ColorRes id: Int): Int = context.getColorCompat(id)

    @ColorInt
    fun getThemeColor(context: Context, @AttrRes attr: Int): Int = context.getThemeColor(attr)

    fun getDrawable(context: Context, @DrawableRes id: Int): Drawable? = context.getDrawableCompat(id)

    /** Shows the text, or hides the view when there is none. */
    fun setTextOrGone(view: TextView, text: CharSequence?) {
        view.text = text
        // Null and "" both hide the view, and GONE also removes it from layout.
        view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}

@ColorInt
fun Context.getColorCompat(@ColorRes id: Int): Int = ContextCompat.getColor(this, id)

fun Context.getDrawableCompat(@DrawableRes id: Int): Drawable? = ContextCompat.getDrawable(this, id)

/** A colour the theme gives to [attr], whether the attribute holds a colour or a colour resource. */
@ColorInt
fun Context.getThemeColor(@AttrRes attr: Int): Int {
    val value = TypedValue()
    theme.resolveAttribute(attr, value, true)
    // With references resolved, an attribute pointing at a colour resource has a non-zero
    // resourceId and the colour is loaded from it. Otherwise data holds the colour value itself.
    return if (value.resourceId != 0) getColorCompat(value.resourceId) else value.data
}

fun <T : Any> Observable<T>.observeOnMain(): Observable<T> = observeOn(AndroidSchedulers.mainThread())

fun <T : Any> Observable<T>.subscribeOnIo(): Observable<T> = subscribeOn(Schedulers.io())

/** Runs the work on the io threads and hands the results to the main thread. */
fun <T : Any> Observable<T>.ioSafe(): Observable<T> = subscribeOnIo().observeOnMain()

/** Reports a failure and ends the stream quietly instead. */
fun <T : Any> Observable<T>.handleErrors(): Observable<T> = onErrorResumeNext { error: Throwable ->
    ErrorReporter.report(error, "request failed")
    // Subscribers then see a completion with no items instead of an error.
    Observable.empty()
}

/**
 * Missing keys give null instead of a default string.
 */
fun SharedPreferences.getStringOrNull(key: String): String? = getString(key, null)

object ClipboardHelper {
    fun copyToClipboard(context: Context, text: String?) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip has no label, and the text may be null.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text))
    }
}
