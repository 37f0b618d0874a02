package work.turma.app.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import work.turma.app.model.CalendarEvent

/**
 * The Edit / Delete ghost-button row of the calendar event sheet. For a turma occurrence both
 * buttons first ask for the scope via [askScope]; otherwise Edit calls [onEdit] directly and
 * Delete asks for confirmation through [confirmDelete]. Both are disabled while [eventBusy].
 */
@Composable
internal fun FlowRowScope.CalendarDetailButtons(
    ev: CalendarEvent,
    onEdit: (CalendarEvent, String) -> Unit,
    askScope: MutableState<String?>,
    eventBusy: State<Boolean>,
    confirmDelete: MutableState<Boolean>,
) {
    // For a turma occurrence, Edit only records "edit" in askScope so the scope choice is made
    // first. Any other event goes straight to onEdit with an empty scope.
    val editClick = remember(ev, onEdit) {
        {
            if (ev.turmaOccurrence) askScope.value = "edit"
            else onEdit(ev, "")
            Unit
        }
    }
    GhostButton("Edit", editClick, Modifier.testTag("cal-edit"), enabled = !eventBusy.value)
    val deleteClick = remember(ev) {
        {
            // Delete never acts directly. It either records "delete" as the pending scope action
            // or raises the confirmation flag.
            if (ev.turmaOccurrence) askScope.value = "delete"
            else confirmDelete.value = true
            // The trailing Unit gives the lambda a Unit result whichever branch runs.
            Unit
        }
    }
    GhostButton("Delete", deleteClick, Modifier.testTag("cal-delete"), enabled = !eventBusy.value)
}
