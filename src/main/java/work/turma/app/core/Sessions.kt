package work.turma.app.core

import java.time.OffsetDateTime
import work.turma.app.model.Attention
import work.turma.app.model.SessionInfo

// The session texts of the dashboard and the chat header. An attention state is "working",
// "idle" (the turn is done: ready for review), "stalled", or "needs-you:<what>" (a question, a
// permission or another dialog waits on the operator).

/** A host not heard from for this long no longer vouches for its sessions' live state. */
const val HOST_SILENT_MS = 120_000L

/** A duration in its largest whole unit: "40s", "12m", "3h", "2d". */
private fun span(ms: Long): String {
    val s = maxOf(0L, ms) / 1000
    return when {
        s < 60 -> "${s}s"
        s < 3600 -> "${s / 60}m"
        s < 86400 -> "${s / 3600}h"
        else -> "${s / 86400}d"
    }
}

/** How long ago the ISO time [iso] was: "just now" under a minute (or ahead), else "12m ago";
 *  text that is no ISO time is shown as it is. */
fun ageStr(iso: String, now: Long): String {
    val at = runCatching { OffsetDateTime.parse(iso.trim()).toInstant().toEpochMilli() }.getOrNull() ?: return iso
    return if (now - at < 60_000L) "just now" else "${span(now - at)} ago"
}

/** The attention waits on the operator (a question, a permission, a dialog). */
fun attentionDialog(a: Attention?): Boolean = a?.state?.startsWith("needs-you") == true

/** The session stopped making progress. */
fun attentionStalled(a: Attention?): Boolean = a?.state == "stalled"

/** The attention state in words, null without one. */
fun attentionLabel(a: Attention?): String? {
    val st = a?.state?.takeIf { it.isNotBlank() } ?: return null
    return when {
        st == "idle" -> "ready for review"
        attentionDialog(a) -> when (val what = st.substringAfter(':', "")) {
            "permission" -> "needs your permission"
            "question" -> "has a question for you"
            "" -> "needs you"
            else -> "needs you: $what"
        }
        else -> st
    }
}

/** How long the attention state has held ("12m"), empty when its start is unknown. */
fun attentionFor(a: Attention?, now: Long): String =
    a?.since?.takeIf { it > 0 }?.let { span(now - it) } ?: ""

/** The hint's label and reason as one line, empty without a hint. */
fun attentionHintLine(a: Attention?): String =
    a?.hint?.let { h -> listOf(h.label, h.why).filter { it.isNotBlank() }.joinToString(" — ") } ?: ""

/** The hint's suggested answer, empty without one. */
fun attentionSuggested(a: Attention?): String =
    a?.hint?.suggestedAnswer?.takeIf { it.isNotBlank() }?.let { "suggested: \u201C$it\u201D" } ?: ""

/** The branch a session works on; none for a repos-root session, which has no worktree. */
fun sessionBranch(s: SessionInfo): String = if (s.root) "" else s.branch

/** A session's name: the operator's label, else its branch, else its id. */
fun sessionName(s: SessionInfo): String = s.label.ifBlank { sessionBranch(s).ifBlank { s.id } }

/** The chat header's meta line: device, repo (or the repos root) and branch. */
fun sessionHeaderMeta(device: String, s: SessionInfo): String =
    listOf(device, if (s.root) "repos root" else s.repo, sessionBranch(s)).filter { it.isNotBlank() }.joinToString(" · ")

/** The chat header's connection mark: the host's terminal tunnel, then the live stream. */
fun liveMarker(tunnelOnline: Boolean, connected: Boolean): String = when {
    !tunnelOnline -> "host offline"
    !connected -> "connecting…"
    else -> "● live"
}

/** What session [s] is doing now. Only a running session is live; one on a host silent since
 *  [lastSeen] for over [HOST_SILENT_MS] is holding its last known state. */
fun liveState(s: SessionInfo, lastSeen: Long, now: Long): LiveState {
    if (s.status != "running") return LiveState.STOPPED
    if (lastSeen > 0 && now - lastSeen > HOST_SILENT_MS) return LiveState.HOLDING
    val live = s.session
    return when {
        attentionDialog(s.attention) || live?.panePrompt != null || !live?.question.isNullOrBlank() -> LiveState.WAITING
        live?.paneBusy == true || s.attention?.state == "working" -> LiveState.WORKING
        else -> LiveState.IDLE
    }
}

/** The status line of a session waiting on a pane prompt or a question without an attention
 *  state to say so, with how long it has waited; null when it waits on neither. */
fun waitingRow(s: SessionInfo, now: Long): String? {
    val what = when {
        s.session?.panePrompt != null -> "waiting on a prompt"
        !s.session?.question.isNullOrBlank() -> "asked you a question"
        else -> return null
    }
    val age = attentionFor(s.attention, now)
    return if (age.isEmpty()) what else "$what · $age"
}

/** A session's work line: the [text] and whether the work is at [risk]. */
data class WorkLine(val text: String, val risk: Boolean)

/** Why the session is in its attention state (a permission's reason has its own line), at risk
 *  when stalled; null without a reason. */
fun workLine(s: SessionInfo): WorkLine? {
    val a = s.attention ?: return null
    if (a.state == "needs-you:permission") return null
    val why = a.why?.takeIf { it.isNotBlank() } ?: return null
    return WorkLine(why, attentionStalled(a))
}
