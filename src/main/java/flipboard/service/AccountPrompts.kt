/*
 * Prompts around the account. showSignUp opens the login screen in sign-up mode and reports
 * whether sign-up succeeded. showConfirmEmail asks the user to confirm an e-mail and requests a
 * magic link for it. Both submit a usage event tagged with the caller's origin.
 */
package flipboard.service

import androidx.appcompat.app.AlertDialog
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.toolbox.usage.UsageEvent
import helpers.logNonFatal
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import usage.UsageEvents

/** Prompts for a guest to sign up, or for a user to confirm the account's email before writing. */
object AccountPrompts {
    fun showSignUp(activity: FlipboardActivity, from: String) {
        // Request code 10027 marks this launch; the callback reports success as 1 or 0.
        AccountLoginActivity.launch(activity, from, showSignUp = true, closeOnSuccess = true, requestCode = 10027) { result ->
            UsageEvents.create(from, "sign_up_prompt").set(UsageEvent.CommonEventData.success, if (result.isSuccessful) 1 else 0).submit()
        }
    }

    fun showConfirmEmail(activity: FlipboardActivity, remoteId: String, title: String?, email: String?, from: String, navFrom: String) {
        UsageEvents.create(navFrom, "confirm_email_prompt").submit()
        // The message uses an empty string for a null email and the remoteId for a null title. The
        // link request runs on an io thread and its result is shown on the main thread; a failure
        // is also logged under from.
        AlertDialog.Builder(activity)
            .setTitle(R.string.confirm_email_title)
            .setMessage(activity.getString(R.string.confirm_email_message_format, email ?: "", title ?: remoteId))
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.confirm_email_send) { _, _ ->
                FlipboardManager.instance.flap.requestMagicLink(email)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ activity.feedbackHint.showMessage(activity.getString(R.string.confirm_email_sent)) },
                        { logNonFatal(it, from); activity.feedbackHint.showError(activity.getString(R.string.confirm_email_failed)) })
            }
            .show()
    }
}
