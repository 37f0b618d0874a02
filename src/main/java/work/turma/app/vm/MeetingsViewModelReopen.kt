package work.turma.app.vm

import java.util.concurrent.CancellationException

import work.turma.app.model.Meeting
import work.turma.app.model.MeetingItem
import work.turma.app.model.MeetingReviewRequest

/**
 * Reopen a meeting action item by posting a `reopen` review request.
 */
suspend fun MeetingsViewModel.reopen(siteKey: String, m: Meeting, item: MeetingItem) {
    val key = MeetingsViewModel.itemKey(siteKey, m.meetingId, item.id)
    if (key in _busy.value) return
    _busy.value = _busy.value + key
    // Clear the item's earlier error so it does not outlive this new attempt.
    _errors.value = _errors.value - key
    val error = try {
        post(siteKey, m, item, "reopen", MeetingReviewRequest("reopen"))
    } catch (ce: CancellationException) {
        // Unlock before rethrowing cancellation so the item can be retried.
        _busy.value = _busy.value - key
        throw ce
    }
    _busy.value = _busy.value - key
    if (error != null) fail(key, error)
}
