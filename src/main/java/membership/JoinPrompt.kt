package membership

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import core.R
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Asks a user who isn't a member of a group section to join it before posting; joining follows it.
 */
object JoinPrompt {
    fun show(activity: Activity, section: Section, navFrom: String) {
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.join_prompt_title, section.title))
            .setMessage(R.string.join_prompt_message)
            .setNegativeButton(R.string.join_prompt_cancel, null)
            .setPositiveButton(R.string.join_prompt_join) { _, _ ->
                FlipboardManager.instance.user.followSection(section, true, navFrom, null, null)
                section.meta.isMember = true
            }
            .show()
    }
}
