package flipboard.activities

import android.os.Bundle
import android.view.View
import flipboard.app.R
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import io.reactivex.Observable

/**
 * Connects the account of another service (extra "service"): the account name typed here stands in
 * for the token that service's sign-in would hand back.
 */
class ServiceLoginActivity : SignInActivity() {
    override val usageAction = "service_login"
    override val service: String? by lazy { intent.getStringExtra("service") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val serviceName = FlipboardManager.instance.getConfigService(service)?.displayName() ?: service
        titleView.text = getString(R.string.service_login_title_format, serviceName)
        submitButton.setText(R.string.connect_button)
        nameField.setHint(R.string.service_login_name_hint)
        passwordField.visibility = View.GONE
    }

    override fun signIn(name: String, password: String): Observable<UserInfo> =
        FlipboardManager.instance.flap.loginWithToken(service, name, "account_name")
}
