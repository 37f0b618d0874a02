package work.turma.app.net

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import retrofit2.HttpException
import work.turma.app.data.Config
import work.turma.app.model.Me

/** The signed-in account, fetched from the hub whenever the connection
 * settings change. Server and network failures are retried after [retryMs];
 * client errors are final. */
class AccountRepository(
    private val client: HubClient,
    config: Config,
    scope: CoroutineScope,
    private val retryMs: Long = 30_000L,
) {
    private val _me = MutableStateFlow<Me?>(null)
    val me: StateFlow<Me?> = _me.asStateFlow()

    init {
        scope.launch {
            // Previous connection identity; the cached account is wiped
            // when it changes so the next session doesn't show a stranger.
            var who: Triple<Boolean, String, String>? = null
            // Token and password are part of the key, so changing either starts a fresh fetch even
            // for the same user.
            config.state
                .map { Triple(Triple(it.configured, it.hubUrl, it.user), it.sessionToken, it.password) }
                .distinctUntilChanged()
                .collectLatest { (identity, _, _) ->
                    val (configured, _, _) = identity
                    // Only a change of configured, hub URL or user clears the account; a new token
                    // or password alone keeps it shown while refetching.
                    if (identity != who) _me.value = null
                    who = identity
                    if (!configured) return@collectLatest
                    while (true) {
                        val r = runCatching { client.api.me() }
                        r.getOrNull()?.let { _me.value = it; return@collectLatest }
                        // Client errors won't resolve by asking again.
                        val final = r.exceptionOrNull().let {
                            // Network failures and 5xx codes fall through to the retry; any HTTP
                            // status below 500 stops it.
                            it is HttpException && it.code() < 500
                        }
                        if (final) return@collectLatest
                        // collectLatest cancels this wait when settings change, so a stale retry
                        // never overwrites the newer account.
                        delay(retryMs)
                    }
                }
        }
    }
}
