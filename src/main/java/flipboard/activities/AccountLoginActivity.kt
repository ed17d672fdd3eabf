/*
 * Signs in with the app's own account, or creates one when opened for sign-up, by supplying the
 * screen text, the request and the after-success step to SignInActivity. The sign-up extra decides
 * both the labels and whether connectAccount or login is called. After success the screen either
 * finishes or stays open with a message and a disabled submit button. launch builds the intent and
 * turns the activity's result code into a LoginResult for the caller.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import flipboard.app.R
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import io.reactivex.Observable
import login.LoginResult

/** Signs in to the app's own account (or, with sign-up, creates one by email) on the API server. */
class AccountLoginActivity : SignInActivity() {
    /**
     * Read lazily because the intent is only available once the activity exists, and it is read
     * once.
     */
    private val signUp by lazy { intent.getBooleanExtra(EXTRA_SHOW_SIGN_UP, false) }

    override val usageAction = "login"
    override val service = "flipboard"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The same string labels the title and the submit button.
        val action = if (signUp) R.string.sign_up else R.string.log_in
        titleView.setText(action)
        submitButton.setText(action)
        nameField.setHint(if (signUp) R.string.sign_in_email_hint else R.string.sign_in_name_hint)
    }

    override fun signIn(name: String, password: String): Observable<UserInfo> {
        val flap = FlipboardManager.instance.flap
        return if (signUp) {
            // Sign-up sends the entered name, hinted as an email, with the password and the screen
            // it was opened from.
            flap.connectAccount(name, null, password, null, intent.getStringExtra(EXTRA_OPENED_FROM), null)
        } else {
            flap.login(name, password, null)
        }
    }

    override fun onSignedIn() {
        // When the extra is missing, the screen closes on success.
        if (intent.getBooleanExtra(EXTRA_CLOSE_ON_SUCCESS, true)) {
            finish()
        } else {
            feedbackHint.showMessage(getString(R.string.sign_in_done))
            // Disabling submit keeps the signed-in details from being sent again.
            submitButton.isEnabled = false
        }
    }

    companion object {
        private const val EXTRA_SHOW_SIGN_UP = "extra_show_sign_up"
        private const val EXTRA_CLOSE_ON_SUCCESS = "extra_close_on_success"

        /** Opens the screen; [completionHandler] gets the outcome when it ends. */
        @JvmStatic
        fun launch(
            activity: FlipboardActivity,
            from: String,
            showSignUp: Boolean,
            closeOnSuccess: Boolean,
            requestCode: Int,
            completionHandler: (LoginResult) -> Unit,
        ) {
            val intent = Intent(activity, AccountLoginActivity::class.java)
                .putExtra(EXTRA_OPENED_FROM, from)
                .putExtra(EXTRA_SHOW_SIGN_UP, showSignUp)
                .putExtra(EXTRA_CLOSE_ON_SUCCESS, closeOnSuccess)
            // Only RESULT_OK counts as success, so a cancel or any other code gives
            // LoginResult(false).
            activity.startActivityForResult(intent, requestCode) { resultCode, _ ->
                completionHandler(LoginResult(resultCode == Activity.RESULT_OK))
            }
        }
    }
}
