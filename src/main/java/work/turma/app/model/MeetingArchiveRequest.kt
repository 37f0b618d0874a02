package work.turma.app.model

import kotlinx.serialization.Serializable

/** Body for archiving a meeting. */
@Serializable
data class MeetingArchiveRequest(val archived: Boolean)
