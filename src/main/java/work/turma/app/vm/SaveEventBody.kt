package work.turma.app.vm

import java.util.concurrent.CancellationException
import work.turma.app.core.TurmaEventDraft
import work.turma.app.core.calDraftPayload
import work.turma.app.core.calScopedPayload

/** Event save body. An edited event with a scope sends a scoped payload built against [base];
 *  anything else is an ordinary create or update. */
internal suspend fun CalendarViewModel.saveEventBody(base: TurmaEventDraft?, draft: TurmaEventDraft, orgsOrder: List<String>, what: String, done: (EventResult) -> Unit) {
    val r: EventResult = try {
        val scoped = (
            if (base != null && draft.editing && draft.scope.isNotEmpty()) calScopedPayload(base, draft, orgsOrder)
            else null
        )
        // A scoped payload takes precedence; otherwise the whole draft is sent.
        val payload = scoped ?: calDraftPayload(draft, orgsOrder)
        val resp = if (draft.editing) container.client.api.updateTurmaEvent(draft.id, payload) else container.client.api.createTurmaEvent(payload)
        // A reply without an event counts as refused.
        eventResult(resp, what) { s -> s.event?.let { EventResult.Saved(it) } ?: EventResult.Failed("$what failed — the hub refused it") }
    } catch (e: CancellationException) { _eventBusy.value = false; throw e } catch (_: Exception) {
        EventResult.Failed("$what failed — the hub is unreachable")
    }
    finishEvent(r, done)
}
