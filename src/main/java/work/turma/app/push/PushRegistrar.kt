package work.turma.app.push

import android.content.Context
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import retrofit2.HttpException
import work.turma.app.AppContainer
import work.turma.app.net.DeviceRequest

/**
 * Registers the FCM token with the Turma backend.
 * Registration is best-effort: failures are logged, never thrown. All network
 * work runs on the app scope.
 */
object PushRegistrar {
    private const val TAG = "PushRegistrar"

    // Token source; swappable within the module.
    internal var tokens: TokenSource = FirebaseTokens

    /**
     * At most one proactive `rotate()` per process; re-armed by a successful
     * registration.
     */
    internal val rotated = AtomicBoolean(false)

    /** Acquire a token and (re)register it. */
    fun register(context: Context, container: AppContainer) {
        if (!tokens.ready(context)) return
        // Unlike the readiness check, this happens before any work is launched.
        if (!container.config.current.configured) return // nothing to point the token at yet
        container.appScope.launch {
            val token = runCatching { tokens.current() }
                .onFailure { Log.w(TAG, "token fetch failed: ${it.message}") }
                .getOrNull()
            // Registration is skipped for a null or empty token.
            if (!token.isNullOrEmpty()) registerToken(container, token)
        }
    }

    /** Hook for FirebaseMessagingService.onNewToken — re-register a rotated token. */
    fun onNewToken(context: Context, container: AppContainer, token: String) {
        // Unlike register, tokens.ready is not checked, since the token is already supplied.
        if (!container.config.current.configured) return
        container.appScope.launch { registerToken(container, token) }
    }

    /**
     * Best-effort deregistration of this device's token. Failures and timeouts
     * are swallowed; the call always returns normally.
     */
    suspend fun unregister(context: Context, container: AppContainer) {
        if (!tokens.ready(context)) return
        // Bound the token fetch and the server round-trip so an offline device
        // cannot hang here.
        val token = withTimeoutOrNull(TOKEN_FETCH_TIMEOUT_MS) {
            // A timeout and a failed fetch both end as a null token, so the early return below
            // covers both.
            runCatching { tokens.current() }.getOrNull()
        }
        if (token.isNullOrEmpty()) return
        // The result is dropped; a timeout, an HTTP error or a network failure all just fall
        // through.
        withTimeoutOrNull(UNREGISTER_TIMEOUT_MS) {
            runCatching { container.client.api.unregisterDevice(token) }
        }
    }

    /**
     * Never throws: every failure, including the retry, ends in a log line.
     */
    internal suspend fun registerToken(container: AppContainer, token: String) {
        runCatching { container.client.api.registerDevice(DeviceRequest(token, listOf("dismiss"))) }
            .onSuccess { rotated.set(false) } // a good registration re-arms the one-shot rotate
            .onFailure { error ->
                Log.w(TAG, "device register failed: ${error.message}") // surfaced, not fatal
                // A 409 conflict: rotate the token at most once per process, then
                // retry with the fresh one. The guard keeps the retry from rotating again.
                if (error is HttpException &&
                    error.code() == CODE_CONFLICT &&
                    rotated.compareAndSet(false, true)
                ) {
                    // Runs only after this failure flipped the guard to true, so the nested
                    // registerToken cannot rotate again; if it also fails, the guard stays set
                    // until some later registration succeeds.
                    runCatching { tokens.rotate() }
                        .onFailure { Log.w(TAG, "token rotate failed: ${it.message}") }
                        .getOrNull()
                        ?.takeIf { fresh -> fresh.isNotEmpty() }
                        ?.let { fresh -> registerToken(container, fresh) }
                }
            }
    }

    /**
     * Token-acquisition seam; [FirebaseTokens] is the default.
     */
    internal interface TokenSource {
        /** Is a Firebase app initialized for this process? False → no-op. */
        fun ready(context: Context): Boolean

        /** Current FCM token, or null. */
        suspend fun current(): String?

        /** Invalidate + re-mint the FCM token. */
        suspend fun rotate(): String?
    }

    private const val CODE_CONFLICT = 409

    /** Bound for the FCM token fetch in [unregister]. */
    private const val TOKEN_FETCH_TIMEOUT_MS = 3_000L

    /** Bound for the server unregister round-trip. */
    private const val UNREGISTER_TIMEOUT_MS = 5_000L
}
