package ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import flipboard.toolbox.usage.UsageEvent

object WebLinks {
    /** Opens [url] in the browser; the visit is logged with where it came from. */
    fun open(context: Context, title: String, url: String?, navFrom: String) {
        if (url.isNullOrEmpty()) return
        UsageEvent.create(UsageEvent.EventAction.tap_view_on_web, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.target_id, url)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).putExtra(Intent.EXTRA_TITLE, title)
        if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}

/** Hides the host screen's action bar while this content is full screen, and shows it again after. */
fun View.setHideActionBar(hide: Boolean) {
    val actionBar = (context as? AppCompatActivity)?.supportActionBar ?: return
    if (hide) actionBar.hide() else actionBar.show()
}
