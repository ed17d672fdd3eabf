package flipboard.activities

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import androidx.lifecycle.Lifecycle
import events.ActivityEvent
import flipboard.gui.ToastHelper
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Base of every screen: lifecycle events as a stream, toasts, a loading dialog, a custom-tab session
 * and results of screens started with a callback.
 */
open class FlipboardActivity : AppCompatActivity() {
    private val lifecycleSubject = PublishSubject.create<ActivityEvent>()
    val lifecycleEvents: Observable<ActivityEvent> = lifecycleSubject

    /** True while the screen is started; callbacks that arrive later leave it alone. */
    val isActive: Boolean
        get() = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    /** False for a screen started from outside the app (launcher, link, notification). */
    val launchedByFlipboardActivity: Boolean
        get() = intent.getBooleanExtra(EXTRA_LAUNCHED_BY_FLIPBOARD_ACTIVITY, false)

    val rootView: View
        get() = findViewById(android.R.id.content)

    val feedbackHint = FeedbackHint()

    /** A new builder on each read; show() replaces any loading dialog still showing. */
    val loadingDialog: LoadingDialog
        get() = LoadingDialog()
    private var shownLoadingDialog: AlertDialog? = null

    var customTabsSession: CustomTabsSession? = null
        private set
    private var customTabsConnection: CustomTabsServiceConnection? = null

    /** Runs once when the screen comes back from the custom tab it opened. */
    var customTabReturnAction: (() -> Unit)? = null

    private val resultHandlers = HashMap<Int, (Int, Intent?) -> Unit>()

    override fun onStart() {
        super.onStart()
        val browser = CustomTabsClient.getPackageName(this, null) ?: return
        val connection = object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
                client.warmup(0)
                customTabsSession = client.newSession(null)
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                customTabsSession = null
            }
        }
        if (CustomTabsClient.bindCustomTabsService(this, browser, connection)) {
            customTabsConnection = connection
        }
    }

    override fun onResume() {
        super.onResume()
        lifecycleSubject.onNext(ActivityEvent.RESUME)
        customTabReturnAction?.let { action ->
            customTabReturnAction = null
            action()
        }
    }

    override fun onPause() {
        lifecycleSubject.onNext(ActivityEvent.PAUSE)
        super.onPause()
    }

    override fun onStop() {
        customTabsConnection?.let { unbindService(it) }
        customTabsConnection = null
        customTabsSession = null
        super.onStop()
    }

    override fun onDestroy() {
        dismissLoadingDialog()
        lifecycleSubject.onComplete()
        super.onDestroy()
    }

    fun dismissLoadingDialog() {
        shownLoadingDialog?.dismiss()
        shownLoadingDialog = null
    }

    /** Starts [intent] and hands its result to [onResult] instead of onActivityResult. */
    fun startActivityForResult(intent: Intent, requestCode: Int, onResult: (resultCode: Int, data: Intent?) -> Unit) {
        resultHandlers[requestCode] = onResult
        startActivityForResult(intent, requestCode)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        resultHandlers.remove(requestCode)?.invoke(resultCode, data)
    }

    /** Marks every screen started from here as launched by the app, unless the caller set the flag. */
    @Deprecated("Deprecated in Java")
    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        if (!intent.hasExtra(EXTRA_LAUNCHED_BY_FLIPBOARD_ACTIVITY)) {
            intent.putExtra(EXTRA_LAUNCHED_BY_FLIPBOARD_ACTIVITY, true)
        }
        super.startActivityForResult(intent, requestCode, options)
    }

    inner class FeedbackHint {
        fun showMessage(message: String) {
            Toast.makeText(this@FlipboardActivity, message, Toast.LENGTH_SHORT).show()
        }

        fun showError(message: String) {
            ToastHelper.showError(this@FlipboardActivity, message)
        }
    }

    inner class LoadingDialog {
        @StringRes
        private var messageId = 0
        private var cancelable = true

        fun setMessage(@StringRes messageId: Int) = apply { this.messageId = messageId }

        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }

        fun show() {
            dismissLoadingDialog()
            val builder = AlertDialog.Builder(this@FlipboardActivity).setCancelable(cancelable)
            if (messageId != 0) {
                builder.setMessage(messageId)
            }
            shownLoadingDialog = builder.show()
        }
    }

    companion object {
        const val EXTRA_LAUNCHED_BY_FLIPBOARD_ACTIVITY = "launched_by_flipboard_activity"
    }
}
