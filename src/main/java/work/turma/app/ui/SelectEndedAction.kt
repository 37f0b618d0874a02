package work.turma.app.ui

// Selects the ended session by host and transcript id.
internal class SelectEndedAction(
    private val onSelectEnded: (String, String) -> Unit,
    private val ended: EndedSession,
) : () -> Unit {
    /**
     * The ended entry is picked by transcriptId, not by its session id.
     */
    override fun invoke() = onSelectEnded(ended.host, ended.transcriptId)
}
