package work.turma.app.vm

import kotlinx.coroutines.delay
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import retrofit2.Response
import work.turma.app.core.CreateMetaFetch
import work.turma.app.core.classifyCreateMeta
import work.turma.app.model.turmaJson
import work.turma.app.net.HubApi
import work.turma.app.net.PermissionPolicyResponse
import work.turma.app.net.hubErrorMessage
import java.util.concurrent.CancellationException

/** Turns a [PermissionPolicyResponse] into a [PermissionPolicyResult]. A 2xx
 *  yields the text + customisation flag (a `null` text becomes `""`); a non-2xx
 *  carries the hub's own reason. */
fun permissionPolicyResult(r: Response<PermissionPolicyResponse>): PermissionPolicyResult = when {
    !r.isSuccessful -> PermissionPolicyResult(null, false, hubErrorMessage(r))
    r.body() == null -> PermissionPolicyResult(null, false, "the hub answered HTTP ${r.code()} with no body")
    else -> {
        val b = r.body()!!
        // A missing `isDefault` counts as true; only an explicit false gives false.
        PermissionPolicyResult(b.text ?: "", b.isDefault != false, null)
    }
}

/** The `{"error": "…"}` message off a failed Retrofit [Response] — the hub's own
 *  reason. `null` when the body isn't that JSON shape. The Retrofit error body is a
 *  one-shot stream; it's read exactly once here. */
fun <T> Response<T>.hubError(): String? = try {
    // A missing error body becomes blank and yields `null`.
    val raw = errorBody()?.string().orEmpty()
    if (raw.isBlank()) null
    else turmaJson.parseToJsonElement(raw).jsonObject["error"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
} catch (_: Exception) { null }

/**
 * Fetch the create-task metadata, polling with backoff while the hub reports it as
 * pending, until real data lands or the 45 s budget elapses. A failure to reach the hub
 * returns immediately. A non-blank [project] counts as an explicit preselect for
 * [classifyCreateMeta]. [retry] sends `retry=1` on the first poll only.
 */
internal suspend fun fetchCreateMetaFrom(
    api: HubApi,
    siteKey: String,
    project: String?,
    retry: Boolean = false,
): CreateMetaFetch {
    val deadline = System.currentTimeMillis() + 45_000L
    val hasPreselect = !project.isNullOrBlank()
    var delayMs = 600L
    var force: Int? = if (retry) 1 else null
    // The deadline is checked only before each call, so a slow call or a final delay can run past
    // 45 s.
    while (System.currentTimeMillis() < deadline) {
        val step = try {
            val resp = api.createMeta(siteKey, project?.takeIf { it.isNotBlank() }, force)
            // The one-shot retry is spent after the first call.
            force = null
            classifyCreateMeta(resp.code(), resp.body(), hasPreselect)
        } catch (ce: CancellationException) {
            throw ce   // never swallow structured-concurrency cancellation
        } catch (_: Exception) {
            // Any other failure, including one thrown while classifying the reply, ends the loop
            // at once without another poll.
            return CreateMetaFetch.Error("the hub is unreachable")
        }
        when (step) {
            is CreateMetaFetch.Pending -> {
                delay(delayMs)
                // The wait grows by half each round and is capped at 3 s: 600, 900, 1350, 2025,
                // then 3000 ms.
                delayMs = (delayMs * 3 / 2).coerceAtMost(3_000L)
            }
            else -> return step
        }
    }
    // The budget ran out while the hub was still pending.
    return CreateMetaFetch.Error("the host didn't answer in time")
}
