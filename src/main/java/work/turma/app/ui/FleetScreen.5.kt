package work.turma.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import work.turma.app.core.FleetSummary

// Full-width notice drawn in the theme's tertiary container colours
@Composable
private fun PushOffBanner() {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.tertiaryContainer,
        contentColor = MaterialTheme.colorScheme.onTertiaryContainer,
    ) {
        Text(
            text = "Your Monthly fallback pushes were disabled in Claude after earlier failures. " +
                "Open a Claude session on the host and run `/mobile` to re-pair push — the app " +
                "can't re-enable the device bridge remotely.",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

// Fleet at a glance: reachability first, then concurrency and idle work
@Composable
private fun FleetTiles(summary: FleetSummary) {
    // Two tiles per row
    FlowRow(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        maxItemsInEachRow = 2,
    ) {
        // Every tile shares the same weight, so the two tiles in a row split the width equally.
        // With six tiles, that makes three full rows.
        val tile = Modifier.weight(1f)
        // Appended only to the token hints. It is empty when removed hosts are not counted, so
        // those hints stay unchanged.
        val removed = if (summary.retiredCounted) " · incl. removed hosts" else ""
        // An empty device list joins to "", which shows the placeholder instead.
        SummaryTile("Hosts online", "${summary.hostsOnline} / ${summary.hostsTotal}",
            summary.devices.joinToString(", ").ifBlank { "no devices yet" },
            tile)
        // Without a session cap only the running count is shown, e.g. "3" rather than "3 / 8".
        SummaryTile("Running sessions",
            if (summary.maxSessions != null) "${summary.running} / ${summary.maxSessions}"
            else "${summary.running}",
            "${summary.totalSessions} total", tile)
        SummaryTile("Ready for review", "${summary.waiting}",
            "sessions waiting on you", tile)
        SummaryTile("Tokens today", fmtTokens(summary.tokensToday),
            "all sessions, incl. cache$removed", tile)
        SummaryTile("Tokens this week", fmtTokens(summary.tokensWeek),
            "last 7 days (UTC)$removed", tile)
        // A top-models value of "–" means there is no model to name, so the hint falls back to
        // generic text.
        SummaryTile("Tokens all-time", fmtTokens(summary.tokensAllTime),
            (if (summary.topModels == "–") "every session ever"
             else "mostly ${summary.topModels}") + removed, tile)
    }
}

@Composable
private fun SummaryTile(
    label: String,
    value: String,
    hint: String,
    modifier: Modifier = Modifier,
) {
    TurmaCard(modifier = modifier) {
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
            SectionLabel(label)
            Text(value, style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 2.dp))
            // Long hints are cut with an ellipsis rather than wrapping onto a second line.
            Text(hint, style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 1.dp))
        }
    }
}

// Open the support page through the given handler
fun openHelp(uriHandler: UriHandler) {
    // Any failure to open the link is swallowed, so the call never throws.
    try {
        uriHandler.openUri("https://app-help.example/support")
    } catch (_: Throwable) {
        // no handler for the link on this device: ignore
    }
}
