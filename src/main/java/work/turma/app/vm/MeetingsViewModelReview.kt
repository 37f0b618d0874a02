package work.turma.app.vm

import java.util.concurrent.CancellationException

import work.turma.app.core.meetingMaybeCreated
import work.turma.app.core.meetingReviewable
import work.turma.app.model.Meeting
import work.turma.app.model.MeetingItem

/**
 * Review a meeting action item: prepares the request and, if one is returned,
 * posts it.
 *
 * @param action the review action, e.g. `reject`.
 * @param start passed on to [prepare].
 */
suspend fun MeetingsViewModel.review(
    siteKey: String,
    m: Meeting,
    item: MeetingItem,
    action: String,
    start: Boolean,
) {
    val key = MeetingsViewModel.itemKey(siteKey, m.meetingId, item.id)
    // An item that is not reviewable may still be rejected if it may have been created and its
    // last review failed.
    val allowed = meetingReviewable(item) ||
        (action == "reject" && meetingMaybeCreated(item) && item.review?.state == "failed")
    // If the item is busy or not allowed, return without touching busy or errors.
    if (key in _busy.value || !allowed) return
    _busy.value = _busy.value + key
    _errors.value = _errors.value - key
    var error: String? = null
    try {
        val body = prepare(siteKey, m, item, key, action, start)
        // No request means nothing to post; the key is still released below.
        if (body != null) error = post(siteKey, m, item, action, body)
    } catch (ce: CancellationException) {
        // Unlock before rethrowing cancellation.
        _busy.value = _busy.value - key
        throw ce
    }
    _busy.value = _busy.value - key
    if (error != null) fail(key, error)
}
