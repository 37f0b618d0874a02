package work.turma.app.vm

/** A proposal being shaped into a ticket or a logged decision: what is typed now, the issue type
 *  picked ("" for the default), and the title and description the editor opened with. */
data class MeetingDraft(
    val title: String,
    val description: String,
    val issueType: String,
    val initialTitle: String,
    val initialDescription: String,
)
