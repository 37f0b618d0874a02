package work.turma.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.Color
import work.turma.app.core.jsTrim
import work.turma.app.core.siteKeyOf
import work.turma.app.model.AgentInfo
import work.turma.app.model.RepoInfo
import work.turma.app.model.SessionInfo
import work.turma.app.ui.theme.TurmaColors
import work.turma.app.vm.FleetViewModel

private fun FleetScreenLambda14(boardTarget: MutableState<Triple<String, String, Boolean>?>): Triple<String, String, Boolean>? =
    boardTarget.value

private fun FleetScreenLambda17(confirmDelete: MutableState<Pair<String, RepoInfo>?>): Pair<String, RepoInfo>? =
    confirmDelete.value

private fun FleetScreenLambda20(sessionMenu: MutableState<Pair<String, SessionInfo>?>): Pair<String, SessionInfo>? =
    sessionMenu.value

private fun FleetScreenLambda23(pendingAgentAction: MutableState<Pair<String, String>?>): Pair<String, String>? =
    pendingAgentAction.value

private fun FleetScreenLambda26(pendingRepoAction: MutableState<Pair<String, String>?>): Pair<String, String>? =
    pendingRepoAction.value

private fun FleetScreenLambda29(expandedSiteKey: MutableState<String>): String =
    expandedSiteKey.value

private fun FleetScreenLambda43(
    filtered: List<AgentInfo>,
    unbound: List<RepoInfo>,
    state: State<FleetState>,
    indexByOrg: Map<String, Int>,
    expandedRepos: SnapshotStateMap<String, Any?>,
    model: FleetViewModel,
    openRepo: (String, String) -> Unit,
    ticker: State<Long>,
    boardTarget: MutableState<Triple<String, String, Boolean>?>,
    confirmDelete: MutableState<Pair<String, RepoInfo>?>,
    sessionMenu: MutableState<Pair<String, SessionInfo>?>,
    pendingAgentAction: MutableState<Pair<String, String>?>,
    pendingRepoAction: MutableState<Pair<String, String>?>,
    expandedSiteKey: MutableState<String>,
    listScope: LazyListScope,
) {
    if (!FleetScreenLambda0(state).pushEnabled) {
        listScope.item(key = "pushWarn") { FleetPushWarning() }
    }

    // Tiles are shown when either list has entries, so they still appear when only unbound repos
    // exist.
    if (filtered.isNotEmpty() || unbound.isNotEmpty()) {
        listScope.item(key = "tiles") {
            FleetTiles(
                bound = filtered,
                unbound = unbound,
            )
        }
    }

    // The empty state depends only on the filtered agents, so it can appear below the tiles and
    // receives the unbound repos to show.
    if (filtered.isEmpty()) {
        listScope.item { FleetEmptyState(unboundRepos = unbound, state = state) }
    }

    // Cards are keyed by agent key so their item state follows the agent when the list reorders.
    // Compose requires these keys to be unique within the list.
    listScope.items(filtered, key = { it.key }) { a ->
        FleetAgentCard(
            agent = a,
            indexByOrg = indexByOrg,
            expandedRepos = expandedRepos,
            model = model,
            openRepo = openRepo,
            state = state,
            ticker = ticker,
            boardTarget = boardTarget,
            confirmDelete = confirmDelete,
            sessionMenu = sessionMenu,
            pendingAgentAction = pendingAgentAction,
            pendingRepoAction = pendingRepoAction,
            expandedSiteKey = expandedSiteKey,
        )
    }
}

// Session menu actions: each one runs its action, then closes the menu.
private fun FleetScreenLambda64(
    openSession: (String, String) -> Unit,
    agentKey: String,
    session: SessionInfo,
    sessionMenu: MutableState<Pair<String, SessionInfo>?>,
) {
    // The session is passed in, so its id is read before the menu state is cleared.
    openSession(agentKey, session.id)
    FleetScreenLambda21(sessionMenu, null)
}

private fun FleetScreenLambda66(
    model: FleetViewModel,
    agentKey: String,
    session: SessionInfo,
    sessionMenu: MutableState<Pair<String, SessionInfo>?>,
) {
    model.kill(agentKey, session.id)
    FleetScreenLambda21(sessionMenu, null)
}

private fun FleetScreenLambda68(
    model: FleetViewModel,
    agentKey: String,
    session: SessionInfo,
    sessionMenu: MutableState<Pair<String, SessionInfo>?>,
) {
    model.start(agentKey, session.id)
    FleetScreenLambda21(sessionMenu, null)
}

private fun FleetScreenLambda70(
    model: FleetViewModel,
    agentKey: String,
    session: SessionInfo,
    sessionMenu: MutableState<Pair<String, SessionInfo>?>,
) {
    model.restart(agentKey, session.id)
    FleetScreenLambda21(sessionMenu, null)
}

private fun FleetScreenLambda72(
    model: FleetViewModel,
    agentKey: String,
    session: SessionInfo,
    sessionMenu: MutableState<Pair<String, SessionInfo>?>,
) {
    model.resume(agentKey, session.id)
    FleetScreenLambda21(sessionMenu, null)
}

private fun FleetScreenLambda74(
    model: FleetViewModel,
    agentKey: String,
    session: SessionInfo,
    sessionMenu: MutableState<Pair<String, SessionInfo>?>,
) {
    model.delete(agentKey, session.id)
    FleetScreenLambda21(sessionMenu, null)
}

fun codingAgentLabel(a: AgentInfo): String {
    val codingAgent = a.codingAgent
    // The structured field is used only when it carries a version. An empty name falls back to
    // "Claude Code".
    if (codingAgent != null && codingAgent.version.isNotEmpty()) {
        val name = codingAgent.name.ifEmpty { "Claude Code" }
        return "$name ${codingAgent.version}"
    }
    // Legacy agents only report a raw version string; when it matches, its two
    // captured parts are shown in swapped order.
    val raw = jsTrim(a.claudeVersion)
    // When the trimmed raw version is empty, the label is an en dash.
    if (raw.isEmpty()) return "\u2013"
    val match = CLAUDE_VERSION_RE.matchEntire(raw)
    return if (match != null) {
        "${match.groupValues[2]} ${match.groupValues[1]}"
    } else {
        "Claude Code $raw"
    }
}

@Composable
private fun orgTintOf(info: AgentInfo, indexByOrg: Map<String, Int>): Color? {
    val palette = TurmaColors.series()
    // Returns null, meaning no tint, when the agent's site key has no entry in indexByOrg.
    val index = indexByOrg[siteKeyOf(info)] ?: return null
    // Wraps the org index onto the palette, so colors repeat once there are more orgs than colors:
    // index 7 with a 5-color palette gives color 2.
    return palette[index % palette.size]
}
