package work.turma.app.vm

import java.util.concurrent.CancellationException

import work.turma.app.model.Meeting
import work.turma.app.model.MeetingArchiveRequest
import work.turma.app.net.hubErrorMessage

/**
 * Archive / unarchive a meeting. On success the returned meeting, if any, is
 * patched into the fleet; on failure a status line is emitted.
 *
 * @param archived `true` to archive, `false` to restore.
 */
suspend fun MeetingsViewModel.archive(siteKey: String, m: Meeting, archived: Boolean) {
    // The NUL separator keeps distinct site and meeting pairs from forming the same key unless one
    // of them contains a NUL.
    val key = "$siteKey\u0000${m.meetingId}"
    // A repeat request for a meeting already in flight is dropped silently.
    if (key in _archiving.value) return
    _archiving.value = _archiving.value + key
    val verb = if (archived) "Archiving" else "Unarchiving"
    var error: String? = null
    try {
        val resp = container.client.api.archiveMeeting(siteKey, m.meetingId, MeetingArchiveRequest(archived))
        val body = resp.body()
        when {
            !resp.isSuccessful -> error = "$verb failed — ${hubErrorMessage(resp)}"
            // A 2xx reply is still a failure if its body is missing or not ok. Blank error text
            // falls back to a generic reason.
            body == null || !body.ok -> error = "$verb failed — ${body?.error?.ifBlank { null } ?: "the hub refused it"}"
            else -> body.meeting?.let { container.fleet.patchMeeting(siteKey, it) }
        }
    } catch (ce: CancellationException) {
        // Release the key before rethrowing cancellation, or the meeting would stay locked.
        _archiving.value = _archiving.value - key
        throw ce
    } catch (_: Exception) {
        error = "$verb failed — the hub is unreachable"
    }
    _archiving.value = _archiving.value - key
    if (error != null) _messages.tryEmit("✗ $error")
}
