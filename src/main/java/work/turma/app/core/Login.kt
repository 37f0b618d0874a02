package work.turma.app.core

/** The hub's session cookie name. */
const val SESSION_COOKIE: String = "hub_session"

/** Map a sign-in HTTP status to the outcome: 2xx ⇒ [SignInResult.Ok]; 401/403 ⇒
 *  [SignInResult.BadCredentials]; anything else ⇒ [SignInResult.HttpError] carrying the code. */
fun signInResultFor(code: Int): SignInResult = when {
    code in 200..299 -> SignInResult.Ok
    code == 401 || code == 403 -> SignInResult.BadCredentials
    else -> SignInResult.HttpError(code)
}

/** The one-line sign-in failure copy for [result].
 *  [SignInResult.Ok] has no failure message (null). */
fun signInError(result: SignInResult): String? = when (result) {
    SignInResult.Ok -> null
    SignInResult.BadCredentials -> "Incorrect username or password."
    SignInResult.Unreachable -> "Could not reach the hub — check the URL."
    is SignInResult.SessionRefused ->
        "Password accepted, but the hub refused the session (HTTP ${result.code}). Please try again."
    is SignInResult.HttpError -> "Sign-in failed (HTTP ${result.code}). Please try again."
    is SignInResult.HubRefused -> result.message
}

/** The failure copy for a login refusal: appends the `Retry-After` hint — whole seconds →
 *  `(retry in Ns)` under a minute, else `(retry in M min)` rounded up. An absent,
 *  non-numeric or non-positive header leaves [said] unchanged. */
fun loginRefusalMessage(said: String, retryAfter: String?): String {
    // The digit-only check rejects signs like "+5" and date forms that toLongOrNull would not
    // parse anyway; too many digits overflows Long and also returns said.
    val secs = retryAfter
        ?.trim()
        ?.takeIf { it.isNotEmpty() && it.all { c -> c in '0'..'9' } }
        ?.toLongOrNull()
        ?: return said
    // "0" passes the digit check, so zero is dropped here.
    if (secs <= 0) return said
    // Whole minutes round up: 60 gives 1 min, 61 gives (61+59)/60 = 2 min.
    val hint = if (secs < 60) "${secs}s" else "${(secs + 59) / 60} min"
    return "$said (retry in $hint)"
}

/** The hub's `hub_session` cookie token from a `Set-Cookie` header list, trimmed — or null
 *  if it isn't among them. */
fun sessionTokenFrom(setCookies: List<String>): String? = setCookies.firstNotNullOfOrNull { line ->
    val seg = line.substringBefore(';').trim() // name=value is the first `;`-segment
    // A segment with no '=' yields an empty name, which never matches.
    val name = seg.substringBefore('=', "").trim()
    // An empty value is skipped, so a later header can still supply the token.
    val value = seg.substringAfter('=', "").trim()
    if (name == SESSION_COOKIE && value.isNotEmpty()) value else null
}
