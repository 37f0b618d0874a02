/*
 * Tests the sign-in helpers: signInResultFor maps an HTTP status to an outcome, signInError words
 * each outcome, loginRefusalMessage appends a Retry-After hint to a refusal, and sessionTokenFrom
 * picks the session cookie out of Set-Cookie headers.
 */
package work.turma.app.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Sign-in: the outcome of a status, its wording, the Retry-After hint and the session cookie. */
class LoginRulesTest {
    @Test
    fun statusGivesOutcomeAndWording() {
        // 204 is success, 401 and 403 are bad credentials, and any other status, a redirect
        // included, is an HTTP error.
        assertEquals(SignInResult.Ok, signInResultFor(204))
        assertEquals(SignInResult.BadCredentials, signInResultFor(401))
        assertEquals(SignInResult.BadCredentials, signInResultFor(403))
        assertEquals(SignInResult.HttpError(302), signInResultFor(302))
        // Success has no message; a hub refusal shows the hub's own text.
        assertNull(signInError(SignInResult.Ok))
        assertEquals("Incorrect username or password.", signInError(signInResultFor(403)))
        assertEquals("Sign-in failed (HTTP 500). Please try again.", signInError(signInResultFor(500)))
        assertEquals("Password accepted, but the hub refused the session (HTTP 200). Please try again.",
            signInError(SignInResult.SessionRefused(200)))
        assertEquals("Accounts are locked.", signInError(SignInResult.HubRefused("Accounts are locked.")))
    }

    @Test
    fun refusalAddsRetryAfterOnlyForPositiveWholeSeconds() {
        // The value is trimmed; under 60 seconds it shows as seconds, 60 as 1 min, and 61 rounds
        // up to 2 min.
        assertEquals("Too many tries (retry in 59s)", loginRefusalMessage("Too many tries", " 59 "))
        assertEquals("Too many tries (retry in 1 min)", loginRefusalMessage("Too many tries", "60"))
        assertEquals("Too many tries (retry in 2 min)", loginRefusalMessage("Too many tries", "61"))
        // Missing, empty, zero, signed, fractional, date-form and overflowing values leave the
        // message bare.
        for (bad in listOf(null, "", "0", "+5", "-5", "1.5", "Wed, 21 Oct 2015 07:28:00 GMT", "99999999999999999999"))
            assertEquals("Too many tries", loginRefusalMessage("Too many tries", bad))
    }

    @Test
    fun sessionTokenIsTheFirstNonEmptyHubSessionCookie() {
        // Names and values are trimmed and an empty value is skipped, so the third header supplies
        // the token.
        assertEquals("abc", sessionTokenFrom(listOf("other=1; Path=/", "hub_session=; Max-Age=0", " hub_session = abc ; HttpOnly")))
        // The name must match exactly, in the same case, and be followed by an equals sign.
        assertNull(sessionTokenFrom(listOf("hub_session_old=x", "hub_session", "Hub_Session=y")))
        assertNull(sessionTokenFrom(emptyList()))
    }
}
