package work.turma.app.core

/** How a sign-in attempt ended; [signInError] words each failure. */
sealed interface SignInResult {
    /** Signed in. */
    object Ok : SignInResult
    /** The hub turned the user name or password down (401/403). */
    object BadCredentials : SignInResult
    /** The hub could not be reached at all. */
    object Unreachable : SignInResult
    /** The password was accepted, but the hub gave no usable session ([code] is its status). */
    data class SessionRefused(val code: Int) : SignInResult
    /** Any other HTTP status. */
    data class HttpError(val code: Int) : SignInResult
    /** The hub refused the sign-in with its own [message]. */
    data class HubRefused(val message: String) : SignInResult
}
