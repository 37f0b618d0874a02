package work.turma.app.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt
import work.turma.app.core.bareKey
import work.turma.app.core.scopedAgents
import work.turma.app.core.scopedRetired
import work.turma.app.model.AgentInfo
import work.turma.app.model.FleetState
import work.turma.app.model.LimitWindow
import work.turma.app.model.LimitsInfo
import work.turma.app.model.SubagentUsage
import work.turma.app.model.UsageBucket
import work.turma.app.ui.theme.TurmaColors
import work.turma.app.vm.UsageViewModel

/** Days on the usage chart's axis, today last. */
internal const val USAGE_DAYS = 14

private const val USAGE_PREFS = "turma-usage"
private const val TAB_KEY = "tab"
private const val HIDDEN_KEY = "hidden"

/**
 * One series of the usage tab (a repo, a host, or the sessions or subagents of the fleet): its
 * tokens today and all time, how many of them were read from cache, and its tokens per day over
 * the chart's [USAGE_DAYS] days, today last (empty where the chart does not draw it).
 */
data class UsageSeries(
    val skey: String,
    val label: String,
    val today: Long,
    val total: Long,
    val cache: Long,
    val days: List<Long> = emptyList(),
)

private fun seriesOf(skey: String, label: String, today: UsageBucket, totals: UsageBucket, days: Map<String, UsageBucket>, end: LocalDate) =
    UsageSeries(skey, label, today.total, totals.total, totals.cacheRead,
        List(USAGE_DAYS) { i -> days[end.minusDays((USAGE_DAYS - 1 - i).toLong()).toString()]?.total ?: 0L })

/** The Repos tab: each repo once, summed over the hosts that hold it, largest first; [end] is today. */
internal fun repoSeries(agents: List<AgentInfo>, end: LocalDate): List<UsageSeries> =
    agents.flatMap { it.repoUsage }.groupBy { it.repo }.map { (repo, usages) ->
        usages.map { seriesOf("repo:$repo", repo.ifEmpty { "repos root" }, it.today, it.totals, it.days, end) }.reduce { a, b ->
            a.copy(today = a.today + b.today, total = a.total + b.total, cache = a.cache + b.cache, days = a.days.zip(b.days, Long::plus))
        }
    }.sortedByDescending { it.total }

/** The Hosts tab: each host of [agents] and [retired] that reports usage, removed ones marked, largest first. */
internal fun hostSeries(agents: List<AgentInfo>, retired: List<AgentInfo>, end: LocalDate): List<UsageSeries> =
    (agents.map { it to "" } + retired.map { it to " (removed)" }).mapNotNull { (a, mark) ->
        a.usage?.let { seriesOf(a.key, a.device.ifBlank { a.key.bareKey() } + mark, it.today, it.totals, it.days, end) }
    }.sortedByDescending { it.total }

/** The Agents tab: the tokens of [agents] split between the sessions themselves and the subagents
 *  they ran (a host counts its subagents' tokens within its own); empty when none reports usage. */
internal fun agentSeries(agents: List<AgentInfo>): List<UsageSeries> {
    val usage = agents.mapNotNull { it.usage }
    if (usage.isEmpty()) return emptyList()
    val sub = usage.map { it.subagent ?: SubagentUsage() }
    val subagents = UsageSeries("agents:sub", "Subagents", sub.sumOf { it.today.total }, sub.sumOf { it.totals.total }, sub.sumOf { it.totals.cacheRead })
    val sessions = UsageSeries("agents:main", "Sessions", usage.sumOf { it.today.total } - subagents.today,
        usage.sumOf { it.totals.total } - subagents.total, usage.sumOf { it.totals.cacheRead } - subagents.cache)
    return listOf(sessions, subagents)
}

/** Each series' chart colour: the palette handed out in key order, so a colour stays put while totals change. */
internal fun seriesPaint(series: List<UsageSeries>): Map<String, Color> {
    val palette = TurmaColors.series()
    return series.map { it.skey }.sorted().withIndex().associate { (i, k) -> k to palette[i % palette.size] }
}

/** Selects tab [i] (0 Repos, 1 Hosts, 2 Agents) and keeps it for the next visit. */
internal fun setTab(prefs: SharedPreferences, tab: MutableIntState, i: Int) {
    prefs.edit().putInt(TAB_KEY, i).apply()
    tab.intValue = i
}

/** Hides the chart series keyed in [next] (and shows the rest), kept for the next visit. */
internal fun toggleHidden(prefs: SharedPreferences, hidden: MutableState<Set<String>>, next: Set<String>) {
    prefs.edit().putStringSet(HIDDEN_KEY, next).apply()
    hidden.value = next
}

/**
 * The usage tab: the account limits, then the tokens per repo, host or agent kind: a chart of the
 * last [USAGE_DAYS] days whose legend hides and shows its series, and a row per series.
 */
@Composable
fun UsageScreen(modifier: Modifier = Modifier, vm: UsageViewModel = viewModel()) {
    val fleet = vm.fleet.collectAsStateWithLifecycle()
    val org = vm.orgFilter.collectAsStateWithLifecycle()
    val ui by vm.ui.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences(USAGE_PREFS, Context.MODE_PRIVATE) }
    val tab = remember { mutableIntStateOf(prefs.getInt(TAB_KEY, 0)) }
    val hidden = remember { mutableStateOf(prefs.getStringSet(HIDDEN_KEY, null)?.toSet() ?: emptySet()) }
    LaunchedEffect(Unit) { vm.start() }

    val agents = fleetState(fleet).agents
    val scoped = remember(agents, orgFilter(org)) { scopedAgents(agents, orgFilter(org)) }
    val retired = remember(fleetState(fleet).retiredUsage, agents, orgFilter(org)) {
        scopedRetired(fleetState(fleet).retiredUsage, agents, orgFilter(org))
    }
    val end = LocalDate.now()
    // The chart draws repos on the Repos tab and hosts on the other two; the Agents tab lists rows
    // of its own under it.
    val ordered = remember(scoped, retired, selectedTab(tab), end) {
        if (selectedTab(tab) == 0) repoSeries(scoped + retired, end) else hostSeries(scoped, retired, end)
    }
    val rows = remember(ordered, scoped, retired, selectedTab(tab)) { if (selectedTab(tab) == 2) agentSeries(scoped + retired) else ordered }
    val paint = remember(ordered) { seriesPaint(ordered) }
    val visible = ordered.filter { it.skey !in hidden.value }
    val maxTotal = rows.maxOfOrNull { it.total } ?: 0L

    Column(modifier) {
        ScreenHeader("Usage")
        TabRow(selectedTabIndex = selectedTab(tab)) { UsageScreenTabs(prefs, tab)() }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            item { UsageLimitsItem(ui, scoped)(this) }
            item { if (visible.isNotEmpty()) UsageChartItem(visible, paint)(this) else UsageEmptyText(ordered, fleet, org)(this) }
            if (ordered.isNotEmpty()) item { UsageLegendItem(ordered, paint, prefs, tab, hidden)(this) }
            items(rows.size) { UsageRowItem(rows, paint, maxTotal, tab)(this, it) }
        }
    }
}

/** The usage tab shown: 0 Repos, 1 Hosts, 2 Agents. */
internal fun selectedTab(tab: MutableIntState): Int = tab.intValue

/** The fleet snapshot that [fleet] holds. */
internal fun fleetState(fleet: State<FleetState>): FleetState = fleet.value

/** The org filter that [org] holds (empty = all orgs). */
internal fun orgFilter(org: State<Set<String>>): Set<String> = org.value

/** The [visible] series' tokens per day over the last [USAGE_DAYS] days, a line each in its [paint] colour. */
@Composable
fun UsageChart(visible: List<UsageSeries>, paint: Map<String, Color>) {
    TurmaCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(
                "Tokens per day, last $USAGE_DAYS days",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            Canvas(
                Modifier.fillMaxWidth().height(140.dp).padding(top = 8.dp),
                DrawUsageSeries(visible, visible, USAGE_DAYS.toLong(), 1L, paint, 2L),
            )
        }
    }
}

/** Draws each of [visible]'s days as a line [strokeWidth] dp wide across the width, [width] days, on one
 *  scale: the busiest day of any of [rows] reaches the top, and the top is at least [height] tokens, so a
 *  chart of no tokens at all lies on the bottom. */
internal fun drawUsageSeries(
    rows: List<UsageSeries>, visible: List<UsageSeries>, width: Long, height: Long, paint: Map<String, Color>,
    strokeWidth: Long, drawScope: DrawScope,
) = with(drawScope) {
    val peak = rows.maxOf { s -> s.days.maxOrNull() ?: 0L }.coerceAtLeast(height).toFloat()
    val step = size.width / (width - 1)
    for (s in visible) {
        val path = Path()
        s.days.forEachIndexed { i, n ->
            val y = size.height * (1f - n / peak)
            if (i == 0) path.moveTo(0f, y) else path.lineTo(i * step, y)
        }
        drawPath(path, paint[s.skey] ?: Color.Gray, style = Stroke(strokeWidth.toFloat().dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

/** The chart's legend under [axisLabel]: a chip per series in its colour, dimmed when [hidden]. A tap
 *  on a chip calls [onToggle] with its key; "Hide all" / "Show all" calls [onToggleAll]. */
@Composable
fun UsageLegend(
    axisLabel: String,
    series: List<UsageSeries>,
    paint: Map<String, Color>,
    hidden: Set<String>,
    onToggle: (String) -> Unit,
    onToggleAll: () -> Unit,
) {
    Column(Modifier.padding(horizontal = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SectionLabel(axisLabel, Modifier.weight(1f))
            TextButton(onClick = onToggleAll) { Text(if (series.all { it.skey in hidden }) "Show all" else "Hide all") }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            for (s in series) {
                Row(
                    Modifier.clip(RoundedCornerShape(50)).clickable { onToggle(s.skey) }
                        .alpha(if (s.skey in hidden) 0.4f else 1f).padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.size(10.dp).background(paint[s.skey] ?: Color.Gray, CircleShape))
                    Text(s.label, Modifier.padding(start = 6.dp), style = MaterialTheme.typography.labelMedium)
                }
            }
        }
    }
}

/** One series in the list: a [stripe] of its colour, its tokens all time, today and from cache, and a
 *  bar of [fraction] (its share of the largest total; drawn empty when that is not a number). */
@Composable
fun UsageRow(label: String, today: Long, total: Long, fraction: Double, stripe: Color, cache: Long) {
    TurmaCard(Modifier.fillMaxWidth()) {
        Row(Modifier.height(IntrinsicSize.Min)) {
            Box(Modifier.width(4.dp).fillMaxHeight().background(stripe))
            Column(Modifier.weight(1f).padding(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(label, Modifier.weight(1f), fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(fmtTokens(total), fontWeight = FontWeight.SemiBold)
                }
                Text(
                    "today ${fmtTokens(today)} · cache ${fmtTokens(cache)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                LinearProgressIndicator(
                    progress = { if (fraction.isNaN()) 0f else fraction.toFloat().coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                    color = stripe,
                )
            }
        }
    }
}

/** The Claude account's rate limits: how much of the 5-hour and 7-day windows is used and when each
 *  resets; without a snapshot, why there is none. */
@Composable
fun LimitsSection(limits: LimitsInfo?, anyBackends: Boolean) {
    TurmaCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            SectionLabel("Limits")
            if (limits == null) {
                Text(
                    if (anyBackends) "No host has reported its account limits yet." else "No hosts to report limits.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                LimitBar("5-hour window", limits.fiveHour)
                LimitBar("7-day window", limits.sevenDay)
            }
        }
    }
}

private val RESETS_AT = DateTimeFormatter.ofPattern("EEE HH:mm", Locale.US)

@Composable
private fun LimitBar(name: String, window: LimitWindow?) {
    val pct = window?.usedPct
    Row {
        Text(name, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Text(if (pct == null) "–" else "${pct.roundToInt()}% used", style = MaterialTheme.typography.bodyMedium)
    }
    LinearProgressIndicator(progress = { ((pct ?: 0.0) / 100).toFloat().coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
    window?.resetsAt?.let {
        Text(
            "resets " + RESETS_AT.format(Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault())),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
