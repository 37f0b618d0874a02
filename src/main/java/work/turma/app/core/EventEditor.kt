package work.turma.app.core

/**
 * State of the event editor. Holds the draft being edited against a snapshot of the
 * persisted draft, so `dirty` tells whether anything changed.
 */
data class EventEditor(
    val draft: TurmaEventDraft,
    val base: TurmaEventDraft,
    val orgsOrder: List<String>,
    val error: String = "",
) {
    /**
     * Only draft versus base decides this; orgsOrder and error never make the editor dirty.
     */
    val dirty: Boolean get() = draft != base
}
