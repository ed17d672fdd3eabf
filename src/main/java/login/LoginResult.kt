package login

/** Outcome of a sign-in screen. */
class LoginResult(val isSuccessful: Boolean)
