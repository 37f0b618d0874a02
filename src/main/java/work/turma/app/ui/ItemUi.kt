/*
 * Holds a busy flag, a nullable error message and a nullable MeetingDraft.
 */
package work.turma.app.ui

import work.turma.app.vm.MeetingDraft

data class ItemUi(val busy: Boolean, val error: String?, val draft: MeetingDraft?)
