/*
 * Adapts a login callback, running onLoginSuccess only on success and when non-null.
 */
package flipboard.gui.section

import login.LoginResult

internal class LoginResultHandler(val onLoginSuccess: (() -> Unit)?) : (LoginResult) -> Unit {
    override fun invoke(result: LoginResult) {
        if (result.isSuccessful) {
            onLoginSuccess?.invoke()
        }
    }
}
