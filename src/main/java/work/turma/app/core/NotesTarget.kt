package work.turma.app.core

/** Where a calendar row's notes live: a stored meeting of [site] by [meetingId], or an upcoming
 *  meeting by its calendar [eventKey]. */
data class NotesTarget(val site: String, val meetingId: String = "", val eventKey: String = "")
