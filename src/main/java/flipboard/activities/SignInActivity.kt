/*
 * Shared base of the sign-in screens. A subclass supplies usageAction, service and signIn, may
 * reword the fields in its own onCreate after calling this one, and may override onSignedIn.
 * submit runs signIn on the io scheduler and handles the answer on the main thread. A successful
 * answer is stored with the user, logged and ends in onSignedIn. Any failure is logged and
 * re-enables the form with an error.
 */
package flipboard.activities

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import flipboard.app.R
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import usage.UsageEvents

/**
 * A sign-in form standing in for a sign-in service: it sends what the user typed to the API server,
 * hands the answer to the user and ends with RESULT_OK, or shows why it failed. Back cancels.
 */
abstract class SignInActivity : FlipboardActivity() {
    protected lateinit var titleView: TextView
    protected lateinit var nameField: EditText
    protected lateinit var passwordField: EditText
    protected lateinit var submitButton: Button
    private lateinit var errorView: TextView
    private var request: Disposable? = null

    /** The usage name of this screen and the service it signs in to. */
    protected abstract val usageAction: String
    protected abstract val service: String?

    protected abstract fun signIn(name: String, password: String): Observable<UserInfo>

    /** Ends the screen; a screen that stays open may override. */
    protected open fun onSignedIn() = finish()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sign_in_screen)
        titleView = findViewById(R.id.sign_in_title)
        nameField = findViewById(R.id.sign_in_name)
        passwordField = findViewById(R.id.sign_in_password)
        errorView = findViewById(R.id.sign_in_error)
        submitButton = findViewById(R.id.sign_in_submit)
        findViewById<View>(R.id.sign_in_cancel).setOnClickListener { finish() }
        submitButton.setOnClickListener { submit() }
        // This is the default result, so leaving by cancel or back reports RESULT_CANCELED. Only a
        // success switches it to RESULT_OK.
        setResult(Activity.RESULT_CANCELED)
    }

    private fun submit() {
        errorView.visibility = View.GONE
        // The button stays disabled until an answer arrives, so a second tap can't start another
        // request. Only showError enables it again.
        submitButton.isEnabled = false
        // The name is trimmed, but the password is sent as typed. The disposable is kept so
        // onDestroy can drop a pending answer.
        request = signIn(nameField.text.toString().trim(), passwordField.text.toString())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ info ->
                if (info.isSuccess) {
                    FlipboardManager.instance.user.loggedIn(info)
                    logUsage(1)
                    setResult(Activity.RESULT_OK)
                    onSignedIn()
                } else {
                    // The server's display message is preferred over its error message. If both
                    // are null, showError falls back to the generic sign-in failed text, as it
                    // does for a stream error.
                    showError(info.displaymessage ?: info.errorMessage)
                }
            }, { showError(null) })
    }

    private fun showError(message: String?) {
        // Each failure is logged with success 0 and each success with 1, both tagged with the
        // opened-from extra and the service.
        logUsage(0)
        submitButton.isEnabled = true
        errorView.text = message ?: getString(R.string.sign_in_failed)
        errorView.visibility = View.VISIBLE
    }

    private fun logUsage(success: Int) {
        UsageEvents.create(intent.getStringExtra(EXTRA_OPENED_FROM), usageAction)
            .set(UsageEvent.CommonEventData.service, service)
            .set(UsageEvent.CommonEventData.success, success)
            .submit()
    }

    override fun onDestroy() {
        // Disposing keeps a late answer from touching the views of a destroyed screen.
        request?.dispose()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_OPENED_FROM = "extra_usage_login_opened_from"
    }
}
