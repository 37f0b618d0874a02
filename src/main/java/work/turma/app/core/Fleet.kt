package work.turma.app.core

import work.turma.app.model.AgentInfo
import work.turma.app.model.SessionInfo

/** The org an agent belongs to, as the org filter names it: the org its daemon reports, empty
 *  for an old daemon that reports none. */
fun orgOf(a: AgentInfo): String = a.org.orEmpty()

/** The key the hub files an agent's site data under (meetings, briefs, colours): its org. */
fun AgentInfo.siteKeyOf(): String = orgOf(this)

/** The agents the org [filter] lets through; an empty filter lets all through. */
fun scopedAgents(agents: List<AgentInfo>, filter: Set<String>): List<AgentInfo> =
    if (filter.isEmpty()) agents else agents.filter { orgOf(it) in filter }

/** The usage of removed hosts within the org [filter], without a host that is live again in
 *  [agents] (its usage is counted there). */
fun scopedRetired(retired: List<AgentInfo>, agents: List<AgentInfo>, filter: Set<String>): List<AgentInfo> {
    val live = agents.mapTo(HashSet()) { it.key }
    return scopedAgents(retired.filter { it.key !in live }, filter)
}

/** Each site key's palette index: the hub's [orgColors] entry, else the lowest index no other
 *  org holds, handed out in key order so a colour stays put across polls. Empty keys get none. */
fun orgColorMap(siteKeys: List<String>, orgColors: Map<String, Int>): Map<String, Int> {
    val keys = siteKeys.filter { it.isNotEmpty() }.distinct().sorted()
    val taken = keys.mapNotNullTo(HashSet()) { orgColors[it] }
    var next = 0
    return keys.associateWith { k ->
        orgColors[k] ?: run {
            while (next in taken) next++
            next++
        }
    }
}

/** Whether the terminal tunnel of agent [info] is up: the agent is online with its terminal
 *  connection open. */
fun tunnelOnlineOf(info: AgentInfo?): Boolean = info != null && info.online && info.terminalOnline

/** The hosts [session] of agent [host] can move to: the other online agents of the same org,
 *  not updating nor refused, that hold the session's repo (any of them for a repos-root one). */
fun eligibleMoveTargets(agents: List<AgentInfo>, host: String, session: SessionInfo): List<AgentInfo> {
    val from = agents.firstOrNull { it.key == host } ?: return emptyList()
    return agents.filter {
        it.key != host && it.online && it.updating == null && it.refused == null && orgOf(it) == orgOf(from) &&
            (session.root || it.repos.any { r -> !r.root && r.name == session.repo })
    }
}

/** The dashboard tiles' figures. [maxSessions] is null when no online host reports a cap;
 *  [topModels] names the two most used models, "–" for none; [retiredCounted] = the token
 *  figures include removed hosts. */
data class FleetSummary(
    val hostsOnline: Int,
    val hostsTotal: Int,
    val devices: List<String>,
    val maxSessions: Int?,
    val running: Int,
    val totalSessions: Int,
    val waiting: Int,
    val tokensToday: Long,
    val tokensWeek: Long,
    val tokensAllTime: Long,
    val topModels: String,
    val retiredCounted: Boolean,
)

/** The tiles' figures for the live [agents] plus the token usage of the [retired] hosts. */
fun fleetSummary(agents: List<AgentInfo>, retired: List<AgentInfo>): FleetSummary {
    val online = agents.filter { it.online }
    val sessions = agents.flatMap { it.sessions }
    val usage = (agents + retired).mapNotNull { it.usage }
    val caps = online.mapNotNull { it.capacity?.maxSessions }
    val models = usage.flatMap { it.models }.groupBy { it.model }.mapValues { (_, l) -> l.sumOf { it.total } }
    return FleetSummary(
        hostsOnline = online.size,
        hostsTotal = agents.size,
        devices = online.map { it.device.ifBlank { it.key.bareKey() } },
        maxSessions = if (caps.isEmpty()) null else caps.sum(),
        running = sessions.count { it.status == "running" },
        totalSessions = sessions.size,
        waiting = sessions.count { it.status == "running" && (attentionDialog(it.attention) || it.attention?.state == "idle") },
        tokensToday = usage.sumOf { it.today.total },
        tokensWeek = usage.sumOf { it.week.total },
        tokensAllTime = usage.sumOf { it.totals.total },
        topModels = models.entries.filter { it.key.isNotEmpty() }.sortedByDescending { it.value }.take(2)
            .joinToString(", ") { it.key.removePrefix("claude-").replace(Regex("-\\d{8}$"), "") }.ifEmpty { "–" },
        retiredCounted = retired.any { it.usage != null },
    )
}
