/*
 * Fetches one trace from the hub through the container's API client and shows a spinner, an error
 * with Retry, or the loaded trace as a list. The list holds a totals header followed by one card
 * per turn, and each card lists that turn's tool calls. The fetch lives in a produceState keyed on
 * host, tid and a reload counter, so a change to any of them starts it again. Durations arrive in
 * milliseconds and are shown as seconds.
 */
package work.turma.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.Locale
import work.turma.app.TurmaApplication
import work.turma.app.model.DshTrajectory
import work.turma.app.model.TrajCall
import work.turma.app.model.TrajTurn
import work.turma.app.net.hubErrorMessage

/** The run trace of dsh transcript [tid] on [host]: its totals, then each turn with its tool calls. [onBack] leaves the screen. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TrajectoryScreen(host: String, tid: String, onBack: () -> Unit) {
    val c = (LocalContext.current.applicationContext as TurmaApplication).container
    // Bumping this counter is the only way to refetch for the same host and tid, and Retry does
    // exactly that.
    var reloadKey by remember { mutableIntStateOf(0) }
    // null while the hub is asked; then the trace or why it could not be read.
    val loaded by produceState<Result<DshTrajectory>?>(null, host, tid, reloadKey) {
        // Resetting to null first brings the spinner back during a retry, instead of leaving the
        // old error on screen while the new request runs.
        value = null
        // A thrown call becomes a failed Result here, so it reaches the error branch and does not
        // escape the composable.
        value = runCatching { c.client.api.trajectory(host, tid) }
    }
    // This is null both while loading and after a failure, so the title bar shows only the
    // fallback text in those states.
    val t = loaded?.getOrNull()
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // A null or blank title falls back to "Trajectory".
                        Text(t?.title?.takeIf { it.isNotBlank() } ?: "Trajectory")
                        t?.model?.let { Text(it, style = MaterialTheme.typography.labelSmall) }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
            )
        },
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad)) {
            val failed = loaded?.exceptionOrNull()
            when {
                // The order of the branches is loading, then failure, then the trace.
                loaded == null -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                failed != null -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    // When hubErrorMessage gives null, the generic message is shown instead.
                    Text(hubErrorMessage(failed) ?: "Could not load the trajectory.", color = MaterialTheme.colorScheme.error)
                    GhostButton("Retry", onClick = { reloadKey++ }, modifier = Modifier.padding(top = 12.dp))
                }
                t != null -> LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    item { TrajectoryTotals(t) }
                    // Items are keyed by turn number, which LazyColumn requires to be unique
                    // within the list.
                    items(t.turns, key = { it.turn }) { TrajectoryTurn(it) }
                }
            }
        }
    }
}

@Composable
private fun TrajectoryTotals(t: DshTrajectory) {
    val k = t.totals.tokens
    Column(Modifier.fillMaxWidth()) {
        Text("${t.totals.turns} turns · ${t.totals.steps} steps · ${t.totals.toolCalls} tool calls · ${t.totals.errors} errors",
            style = MaterialTheme.typography.titleSmall)
        // The duration is appended only when durationMs is present. For example, 12345.0 ms adds "
        // · 12.3 s".
        Text("in ${fmtTokens(k.input)} · out ${fmtTokens(k.output)} · cache read ${fmtTokens(k.cacheRead)} · cache write ${fmtTokens(k.cacheWrite)}"
            + (t.durationMs?.let { " · ${secs(it)}" } ?: ""), style = MaterialTheme.typography.bodySmall)
        // The hub trims a long trace and says how much it left out.
        if (t.truncated) Text("Trimmed: ${t.turnsDropped} turns and ${t.callsDropped} calls left out",
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
    }
}

@Composable
private fun TrajectoryTurn(turn: TrajTurn) {
    TurmaCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // A turn's reason, when non-null, follows its number, as in "Turn 3 · <reason>".
            Text("Turn ${turn.turn}" + (turn.reason?.let { " · $it" } ?: ""), style = MaterialTheme.typography.titleSmall)
            Text("${turn.steps} steps · in ${fmtTokens(turn.tokens.input)} · out ${fmtTokens(turn.tokens.output)}",
                style = MaterialTheme.typography.bodySmall)
            turn.calls.forEach { TrajectoryCall(it) }
        }
    }
}

/** One tool call: ✗ when it failed, its name and arguments, and how long it took. */
@Composable
private fun TrajectoryCall(call: TrajCall) {
    // A call counts as failed when error is set or ok is explicitly false. An ok of null with
    // error false is shown as a success.
    val failed = call.error || call.ok == false
    // Arguments are appended only when non-blank, and the text is cut to two lines.
    Text((if (failed) "✗ " else "") + call.name + (if (call.args.isNotBlank()) " ${call.args}" else "")
        + (call.durationMs?.let { " · ${secs(it)}" } ?: ""),
        style = MaterialTheme.typography.bodySmall, maxLines = 2,
        color = if (failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
}

/**
 * Locale.US keeps the decimal point a dot whatever the device locale is. For example, 1500.0 ms
 * becomes "1.5 s".
 */
private fun secs(ms: Double): String = String.format(Locale.US, "%.1f s", ms / 1000)
