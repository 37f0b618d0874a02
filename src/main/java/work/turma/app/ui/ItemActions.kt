/*
 * Bundles the callbacks a meeting item's controls invoke.
 */
package work.turma.app.ui

import work.turma.app.model.MeetingItem
import work.turma.app.vm.MeetingDraft

/**
 * onDraft passes a function that maps one MeetingDraft to another.
 */
class ItemActions(
  val onApprove: (MeetingItem, Boolean) -> Unit,
  val onReject: (MeetingItem) -> Unit,
  val onReopen: (MeetingItem) -> Unit,
  val onEdit: (MeetingItem) -> Unit,
  val onDraft: (MeetingItem, (MeetingDraft) -> MeetingDraft) -> Unit,
  val onCancel: (MeetingItem) -> Unit,
)
