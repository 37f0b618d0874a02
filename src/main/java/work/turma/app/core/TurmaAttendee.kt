package work.turma.app.core

/** A meeting attendee with its [role]. */
data class TurmaAttendee(val name: String, val email: String, val role: String)
