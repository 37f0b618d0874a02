package work.turma.app.core

/** Which history the sessions tab lists under its live sessions: the recently ended ones, or the
 *  archived transcripts. */
enum class HistorySection { RECENT, ARCHIVED }
