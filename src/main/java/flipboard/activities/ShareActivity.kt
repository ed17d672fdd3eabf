/*
 * onCreate fills a caption field and a link field from the intent. Unless a section id was given,
 * it lists the user's magazines as radio buttons. The post button sends the field contents through
 * flap.composePost to the section or the checked magazine. A refusal or a stream error leaves the
 * screen open with an error toast, so the user can post again.
 */
package flipboard.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import extensions.ioSafe
import flipboard.app.R
import flipboard.service.FlipboardManager

/**
 * The composer: posts a caption, with the link it was opened on unless the user removes it, into the given section or into the
 * magazine the user picks ("flipping" the link), and ends with RESULT_OK once the server took it.
 */
class ShareActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.share_activity)
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)
        val link = intent.getStringExtra(EXTRA_LINK)
        val url = link ?: text?.takeIf { it.startsWith("http://") || it.startsWith("https://") }
        val captionView = findViewById<EditText>(R.id.share_caption)
        val linkView = findViewById<EditText>(R.id.share_link)
        // The caption gets the text unless the text was taken as the link.
        if (url == null || link != null) captionView.setText(text)
        linkView.setText(url)
        linkView.visibility = if (url == null) View.GONE else View.VISIBLE

        val sectionId = intent.getStringExtra(EXTRA_SECTION_ID)
        val magazines = FlipboardManager.instance.user.magazines
        val targetsView = findViewById<RadioGroup>(R.id.share_targets)
        if (sectionId == null) {
            magazines.forEachIndexed { index, magazine ->
                targetsView.addView(RadioButton(this).apply {
                    id = index + 1
                    this.text = magazine.title
                })
            }
            // Preselects the first magazine, whose button has id 1. With no magazines nothing is
            // checked.
            magazines.firstOrNull()?.let { targetsView.check(1) }
        } else {
            findViewById<View>(R.id.share_targets_title).visibility = View.GONE
        }

        findViewById<View>(R.id.share_post).setOnClickListener {
            // With nothing checked the id is -1, so the lookup at index -2 gives null.
            val magazine = magazines.getOrNull(targetsView.checkedRadioButtonId - 1)
            // A section id takes precedence over the picked magazine.
            val target = sectionId ?: magazine?.magazineTarget
            if (target == null) {
                feedbackHint.showError(getString(R.string.flip_no_magazines))
                return@setOnClickListener
            }
            // A link the user cleared or left as blanks posts with no url.
            val postedUrl = linkView.text.toString().trim().takeIf { it.isNotEmpty() }
            // When posting into a section no buttons were listed, so magazine is null and the
            // target list is empty.
            FlipboardManager.instance.flap.composePost(captionView.text.toString(), "flipboard", postedUrl, sectionId, listOfNotNull(magazine?.magazineTarget), null)
                .ioSafe()
                .subscribe({ result ->
                    if (result.isSuccess) {
                        // Only a magazine post shows a success toast naming it. A post into a
                        // section ends without a toast.
                        magazine?.let { feedbackHint.showMessage(getString(R.string.flip_done_format, it.title)) }
                        setResult(Activity.RESULT_OK)
                        finish()
                    } else {
                        feedbackHint.showError(getString(R.string.flip_failed))
                    }
                }, { feedbackHint.showError(getString(R.string.flip_failed)) })
        }
    }

    companion object {
        private const val EXTRA_SECTION_ID = "extra_section_id"
        private const val EXTRA_LINK = "extra_link"

        /**
         * A composer on [text] (a link to flip, or the caption itself) and [link], if any, posting
         * into [sectionId], or into a magazine the user picks.
         */
        fun createIntent(context: Context, text: String?, sectionId: String?, link: String? = null): Intent =
            Intent(context, ShareActivity::class.java)
                .putExtra(Intent.EXTRA_TEXT, text)
                .putExtra(EXTRA_SECTION_ID, sectionId)
                .putExtra(EXTRA_LINK, link)
    }
}
