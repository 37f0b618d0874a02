package work.turma.app.core

/** One speaker's turn in a meeting transcript: consecutive segments of one speaker joined. */
data class TranscriptTurn(val speaker: String, val startMs: Long, val text: String)
