/*
 * Immutable triple of strings, org, state and text, compared by value.
 */
package work.turma.app.core

data class CalOutlookState(val org: String, val state: String, val text: String)
