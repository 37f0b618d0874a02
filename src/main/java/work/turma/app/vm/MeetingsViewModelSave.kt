package work.turma.app.vm

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

import retrofit2.Response

import work.turma.app.net.hubErrorMessage

/**
 * Shared save runner — lock the key, clear `saved`, await the call, translate
 * failure to a status line, then apply the returned object and arm `saved`.
 *
 * @param apply applies the body of a successful save. NOT applied on failure.
 */
suspend fun MeetingsViewModel.save(
    siteKey: String,
    what: String,
    call: suspend () -> Response<JsonObject>,
    verb: String,
    apply: (JsonObject) -> Unit,
) {
    val key = "$siteKey\u0000$what"
    if (key in _saving.value) return
    _saving.value = _saving.value + key
    // Clear saved first, so only a success of this call can re-arm it.
    _saved.value = _saved.value - key
    var failure: String? = null
    var body: JsonObject? = null
    try {
        val resp = call()
        body = resp.body()
        // Only a JSON boolean true counts. A missing or non-boolean "ok" makes a non-null body a
        // failure.
        val okFlag = (body?.get("ok") as? JsonPrimitive)?.booleanOrNull
        failure = when {
            !resp.isSuccessful -> hubErrorMessage(resp)
            // A successful reply with no body is not a failure.
            body != null && okFlag != true ->
                ((body["error"] as? JsonPrimitive)?.contentOrNull?.ifBlank { null }) ?: "the hub refused it"
            else -> null
        }
    } catch (ce: CancellationException) {
        _saving.value = _saving.value - key
        throw ce
    } catch (_: Exception) {
        failure = "the hub is unreachable"
    }
    _saving.value = _saving.value - key
    if (failure != null) {
        _messages.tryEmit("✗ $verb failed — $failure")
    } else {
        body?.let { apply(it) }
        // Each success gets a fresh sequence number, even for an identical body. A missing body is
        // stored as an empty object.
        _stored.value = _stored.value + (key to MeetingsViewModel.Stored(++storedSeq, body ?: JsonObject(emptyMap())))
        _saved.value = _saved.value + key
    }
    // Nudge the fleet whether or not the save went through.
    container.fleet.nudge()
}
