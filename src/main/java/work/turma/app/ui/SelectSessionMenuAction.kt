package work.turma.app.ui

// Selects this session by host and id.
internal class SelectSessionMenuAction(
    private val onSelect: (String, String) -> Unit,
    private val session: RankedSession,
) : () -> Unit {
    /**
     * Same call as SelectSessionAction: host first, then session id.
     */
    override fun invoke() = onSelect(session.flat.host, session.flat.session.id)
}
