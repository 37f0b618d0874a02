package work.turma.app.core

import work.turma.app.model.AgentInfo

// The capture session model for the Record panel, kept off the composables.

const val CAPTURE_ERROR_SHOW_MS = 10 * 60 * 1000L

/** The agent's display name for the host picker: its device handle, falling back
 *  to the agent key's tail. */
fun captureHostLabel(a: AgentInfo): String =
    a.device.ifBlank { a.key.bareKey() }

/** The hosts the Record panel offers: online, with capture available, and within
 *  the active org filter (empty set = all sites); sorted by label. */
fun captureHosts(agents: List<AgentInfo>, sites: Set<String>): List<AgentInfo> =
    agents.filter { a ->
        a.online && a.capture?.available == true &&
            (sites.isEmpty() || sites.contains(orgOf(a)))
    }.sortedBy { captureHostLabel(it) }

/** All agents with an active capture session, within the org filter. */
fun activeCaptures(agents: List<AgentInfo>, sites: Set<String>): List<AgentInfo> =
    agents.filter { a ->
        a.capture?.active != null && (sites.isEmpty() || sites.contains(orgOf(a)))
    }

/** The error message to surface for this host right now, or null: nothing while
 *  setup is running or a session is active, and a non-blank error is shown only
 *  for CAPTURE_ERROR_SHOW_MS after it occurred. */
fun captureErrorShown(a: AgentInfo, now: Long): String? {
    val cap = a.capture ?: return null
    val err = cap.error ?: return null
    if (cap.setup?.state == "running") return null
    // A non-positive timestamp counts as unknown and hides the error. Otherwise an error at t is
    // shown while now - t is below 600000 ms, so an error ten minutes old is already hidden. A
    // live session also hides it.
    if (cap.active != null || err.at <= 0 || now - err.at >= CAPTURE_ERROR_SHOW_MS) return null
    // A blank message yields null, so callers never get an empty string to display.
    return err.message.ifBlank { null }
}

/** Hosts free to take a new session (no active one). */
fun captureFree(hosts: List<AgentInfo>): List<AgentInfo> =
    hosts.filter { it.capture?.active == null }

/** The default host among the free ones: the preferred key if present, else the
 *  first transcribe-capable host whose setup isn't running, else any free host. */
fun captureDefaultHost(hosts: List<AgentInfo>, prefer: String = ""): AgentInfo? {
    val free = captureFree(hosts)
    // Only free hosts are searched, so a preferred host that is busy is skipped. Ties go to input
    // order.
    return free.firstOrNull { it.key == prefer }
        ?: free.firstOrNull { it.capture?.transcribe == true && it.capture.setup?.state != "running" }
        ?: free.firstOrNull()
}
