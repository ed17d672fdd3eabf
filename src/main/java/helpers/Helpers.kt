package helpers

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import com.google.android.material.snackbar.Snackbar
import flipboard.activities.FlipboardActivity
import flipboard.activities.ShareActivity
import flipboard.model.FeedItem
import flipboard.service.Section

fun showSnackbar(view: View, activity: Activity, @StringRes message: Int, duration: Int): Snackbar =
    Snackbar.make(view, activity.getString(message), duration).also { it.show() }

/** Dismisses the snackbar; one whose view is already gone is left alone. */
fun Snackbar.dismissSafely() {
    if (view.isAttachedToWindow) dismiss()
}

/**
 * Opens the composer to post into [section]; [onResult] gets the request code, the result code and
 * the data when it returns.
 */
fun openComposer(activity: FlipboardActivity, section: Section, requestCode: Int, onResult: (Int, Int, Intent?) -> Unit) {
    val intent = Intent(activity, ShareActivity::class.java).putExtra("extra_section_id", section.remoteId)
    var launcher: androidx.activity.result.ActivityResultLauncher<Intent>? = null
    launcher = activity.activityResultRegistry.register("composer_$requestCode", ActivityResultContracts.StartActivityForResult()) { result ->
        launcher?.unregister()
        onResult(requestCode, result.resultCode, result.data)
    }
    launcher.launch(intent)
}

object TooltipHelper {
    /** A short hint next to [anchor] telling that it opens more options. */
    fun showTooltip(activity: Activity, anchor: View) {
        val hint = anchor.contentDescription ?: return
        Toast.makeText(activity, hint, Toast.LENGTH_SHORT).show()
    }
}

object CustomTabHelper {
    /** Opens [uri] in a custom tab; without a browser that supports them, [fallback] opens it instead. */
    fun openCustomTab(activity: Activity, customTabsIntent: CustomTabsIntent, uri: Uri, title: String?, fallback: (Context, Uri) -> Unit) {
        val browser = CustomTabsClient.getPackageName(activity, null)
        if (browser == null) {
            fallback(activity, uri)
            return
        }
        customTabsIntent.intent.setPackage(browser)
        if (title != null) customTabsIntent.intent.putExtra(Intent.EXTRA_TITLE, title)
        try {
            customTabsIntent.launchUrl(activity, uri)
        } catch (e: ActivityNotFoundException) {
            fallback(activity, uri)
        }
    }
}

object ItemListUtils {
    private const val TAG = "ItemList"

    fun logTrace(where: String) {
        android.util.Log.d(TAG, where)
    }

    /** The items with each group replaced by the items it holds, at any depth. */
    fun flatten(items: List<*>): List<Any> = items.flatMap { item ->
        val children = (item as? FeedItem)?.items
        when {
            item == null -> emptyList()
            children != null -> flatten(children)
            else -> listOf(item)
        }
    }

    /** A short message under the content; [onAction] adds an OK action to it. */
    fun showMessage(view: View, activity: Activity, @StringRes message: Int, onAction: View.OnClickListener?) {
        val snackbar = Snackbar.make(view, activity.getString(message), Snackbar.LENGTH_SHORT)
        if (onAction != null) snackbar.setAction(android.R.string.ok, onAction)
        snackbar.show()
    }
}
