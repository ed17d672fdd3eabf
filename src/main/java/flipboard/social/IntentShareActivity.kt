/*
 * Relays a subject and text through the system share chooser. createIntent packs them as extras
 * for this activity, and onCreate copies them into a text/plain ACTION_SEND intent, shows the
 * chooser and finishes at once.
 */
package flipboard.social

import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.Section
import items.ItemWrapper
import text.ItemText

/** Hands a link to another app through the system share sheet, then closes. */
class IntentShareActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, intent.getStringExtra(Intent.EXTRA_SUBJECT))
            .putExtra(Intent.EXTRA_TEXT, intent.getStringExtra(Intent.EXTRA_TEXT))
        startActivity(Intent.createChooser(send, getString(R.string.share_chooser_title)))
        // Finishing straight after starting the chooser leaves nothing of this screen behind it.
        finish()
    }

    companion object {
        /**
         * The subject is the item's title and the text its url.
         */
        fun createIntent(context: Context, section: Section, item: ItemWrapper<FeedItem>, navFrom: String): Intent =
            createIntent(context, ItemText.getTitle(item), item.url)

        fun createIntent(context: Context, subject: String?, text: String): Intent =
            Intent(context, IntentShareActivity::class.java)
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, text)
    }
}
