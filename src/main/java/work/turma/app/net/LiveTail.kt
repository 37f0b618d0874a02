package work.turma.app.net

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.isActive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import work.turma.app.data.Config
import work.turma.app.model.TailFrame
import work.turma.app.model.turmaJson

/**
 * Live tail of a session over a WebSocket.
 *
 * [stream] reconnects for as long as its collector is active, with a stepped
 * backoff (1s->2s->4s->8s->15s), minting a fresh token for every attempt, and
 * emits the events that span reconnects.
 *
 * Only Text frames carrying the server's JSON are handled; Binary is ignored.
 */
class LiveTail(
    private val client: HubClient,
    private val config: Config,
) {
    // 1s, 2s, 4s, 8s, 15s — then stay at 15s.
    private val backoffMs = longArrayOf(1_000, 2_000, 4_000, 8_000, 15_000)

    fun stream(host: String, sessionId: String): Flow<LiveEvent> = callbackFlow {
        var ws: WebSocket? = null
        var attempt = 0
        try {
            while (isActive) {
                // Mint a fresh token for every connect. Mint failures back off
                // like a drop.
                val token = try {
                    client.api.wsToken().token
                } catch (_: Exception) {
                    delayBackoff(attempt++)
                    continue
                }
                // An empty token is handled like a failed mint.
                if (token.isEmpty()) {
                    delayBackoff(attempt++)
                    continue
                }

                val url = liveUrl(config.current, host, sessionId, token)
                val closed = CompletableDeferred<Unit>()
                var opened = false
                ws = client.http.newWebSocket(
                    Request.Builder().url(url).build(),
                    object : WebSocketListener() {
                        override fun onOpen(webSocket: WebSocket, response: Response) {
                            opened = true
                            attempt = 0 // healthy connection resets the backoff
                            trySend(LiveEvent.Connected(true))
                        }

                        override fun onMessage(webSocket: WebSocket, text: String) {
                            val frame = try {
                                turmaJson.decodeFromString(TailFrame.serializer(), text)
                            } catch (_: Exception) {
                                return // unparseable frame: ignore, never fatal
                            }
                            // Frame types other than these three are dropped.
                            when (frame.type) {
                                "tail" -> trySend(
                                    LiveEvent.Tail(frame.entries, frame.seed),
                                )
                                "turn" -> trySend(
                                    LiveEvent.Turn(frame.text, frame.status, frame.agents),
                                )
                                "watch" -> trySend(LiveEvent.Watch(frame.armed == true))
                            }
                        }

                        override fun onClosing(
                            webSocket: WebSocket,
                            code: Int,
                            reason: String,
                        ) {
                            // Answering the peer's close with 1000 completes the close handshake,
                            // which lets onClosed fire and release the wait below.
                            webSocket.close(1000, null)
                        }

                        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                            if (!closed.isCompleted) closed.complete(Unit)
                        }

                        override fun onFailure(
                            webSocket: WebSocket,
                            t: Throwable,
                            response: Response?,
                        ) {
                            if (!closed.isCompleted) closed.complete(Unit)
                        }
                    },
                )

                // Suspends until the socket ends either way; whichever of onClosed or onFailure
                // comes first completes it.
                closed.await()
                trySend(LiveEvent.Connected(false))
                // A connection that came up and then dropped reconnects with no
                // added delay; one that never opened backs off exactly like a
                // network drop.
                delayBackoff(if (opened) 0 else attempt++)
            }
        } finally {
            // Cancelling the collector surfaces from delay or await, so the last socket is closed
            // here.
            ws?.close(1000, null)
        }
        awaitClose { ws?.close(1000, null) }
    }

    private suspend fun delayBackoff(attempt: Int) {
        // Attempt 0 or below waits nothing, so the first failure after a reset retries at once.
        if (attempt <= 0) return
        // Attempt 1 waits backoffMs[0] = 1s and attempt 3 waits 4s; any attempt from 5 up is
        // clamped to the last entry, 15s.
        delay(backoffMs[(attempt - 1).coerceIn(0, backoffMs.lastIndex)])
    }
}

/**
 * The live WebSocket of session [sessionId] on [host] at the hub of [settings], opened with the
 * one-time [token]: `ws(s)://<hub>/api/agents/<host>/sessions/<session>/live?token=…`.
 */
fun liveUrl(settings: Config.Settings, host: String, sessionId: String, token: String): String =
    settings.baseUrl.toHttpUrl().newBuilder()
        .addPathSegments("api/agents")
        .addPathSegment(host)
        .addPathSegment("sessions")
        .addPathSegment(sessionId)
        .addPathSegment("live")
        .addQueryParameter("token", token)
        .build().toString()
        .replaceFirst("http", "ws")
