/*
 * Names the three ways an ended session can end, as stored in EndedSession.
 */
package work.turma.app.ui

enum class EndedKind { STOPPED, CLOSED, RESUMABLE }
