/*
 * Renders up to three buttons that re-link a meeting capture to a calendar event, each sending a
 * JSON body through cvm.relink for the capture's site and meetingId. Link sends the picked event's
 * id and shows only when there are candidates, Unlink sends a null eventId when linked, and Match
 * automatically sends auto=true. The picks map, shared with the caller, holds the current pick
 * under key k, the same key checked in cvm.linkErr. Every button is disabled while inFlight.
 */
package work.turma.app.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import work.turma.app.model.CalendarCapture
import work.turma.app.model.CalendarEvent
import work.turma.app.model.Meeting
import work.turma.app.vm.CalendarViewModel

/**
 * The action-button row of the candidate block (Link / Unlink / Match automatically). Each
 * `relink(...)` goes through `cvm` and targets the capture's site and meetingId.
 */
@Composable
internal fun FlowRowScope.RelinkControlsActions(
    cands: List<CalendarEvent>,
    inFlight: Boolean,
    pick: CalendarEvent?,
    cvm: CalendarViewModel,
    capture: CalendarCapture,
    scope: CoroutineScope,
    k: String,
    linked: Boolean,
    meeting: Meeting?,
    picks: SnapshotStateMap<String, String>,
) {
    if (cands.isNotEmpty()) {
        val label = if (inFlight) "Working…" else "Link"
        // Rebuilt whenever pick, cvm, capture, scope or k change, so a click sends the pick shown
        // at that moment.
        val onLink = remember(pick, cvm, capture, scope, k) {
            {
                if (pick != null) {
                    val job = cvm.relink(capture.site, capture.meetingId, buildJsonObject { put("eventId", pick.id) }, "Linking the capture")
                    // Once the relink finishes, drop the pick unless it failed.
                    scope.launch {
                        // relink may return null; join is then skipped and the error check runs at
                        // once.
                        job?.join()
                        // On failure linkErr has an entry for k, so the failed choice stays
                        // selected.
                        if (!cvm.linkErr.value.containsKey(k)) picks.remove(k)
                    }
                }
                Unit
            }
        }
        GhostButton(label, onLink, Modifier.testTag("cal-link-go"), enabled = pick != null && !inFlight)
    }
    if (linked) {
        val onUnlink = remember(cvm, capture) {
            {
                // eventId is sent as an explicit JSON null rather than being left out.
                cvm.relink(capture.site, capture.meetingId, buildJsonObject { put("eventId", JsonNull) }, "Unlinking the capture")
                Unit
            }
        }
        GhostButton("Unlink", onUnlink, Modifier.testTag("cal-link-unlink"), enabled = !inFlight)
    }
    // A null meeting makes this false, hiding the button.
    if (meeting?.calendarBy == "operator") {
        val onAuto = remember(cvm, capture) {
            {
                cvm.relink(capture.site, capture.meetingId, buildJsonObject { put("auto", JsonPrimitive(true)) }, "Matching the capture")
                Unit
            }
        }
        GhostButton("Match automatically", onAuto, Modifier.testTag("cal-link-auto"), enabled = !inFlight)
    }
}
