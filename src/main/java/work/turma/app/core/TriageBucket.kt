package work.turma.app.core

/** A triage entry's day bucket relative to today. The declaration order is the order the
 *  buckets are listed in. */
enum class TriageBucket { UPCOMING, TODAY, YESTERDAY, WEEK, EARLIER }
