package work.turma.app.ui

// Selects this session by host and id.
internal class SelectSessionAction(
    private val onSelect: (String, String) -> Unit,
    private val session: RankedSession,
) : () -> Unit {
    /**
     * Host goes first, then session id; both are Strings, so a swap would still compile.
     */
    override fun invoke() = onSelect(session.flat.host, session.flat.session.id)
}
