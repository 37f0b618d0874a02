/*
 * Checks the usage tab of MainActivity against a started hub, then the series helpers that feed
 * it, called directly. The first test switches between the repo, host and agent views and uses the
 * legend's hide and show. The second test builds two hosts by hand and traces how repoSeries,
 * hostSeries and agentSeries combine their buckets. The combining rules are summing one repo
 * across hosts, placing days on a 14-day axis, labelling removed hosts and splitting subagent
 * usage out of the agent's own.
 */
package work.turma.app.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import work.turma.app.MainActivity
import work.turma.app.configureApp
import work.turma.app.model.AgentInfo
import work.turma.app.model.RepoUsage
import work.turma.app.model.SubagentUsage
import work.turma.app.model.UsageBucket
import work.turma.app.model.UsageInfo
import work.turma.hub.StandInHub

/** The usage tab: the stand-in fleet's limits and usage per repo, host and agent kind, and the rules behind the series. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class UsageScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val hub = StandInHub().start()

    @After
    fun stop() = hub.shutdown()

    @Test
    fun theUsageTabShowsTheFleetsUsageAndLimits() {
        configureApp(hub)
        // use closes the scenario at the end of the block.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(15_000) { compose.onAllNodesWithText("build-01").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Usage").performClick()
            // The limits text appearing shows that the usage data has loaded.
            compose.waitUntil(15_000) { compose.onAllNodesWithText("42% used").fetchSemanticsNodes().isNotEmpty() }
            // Repos: api (3.3M) and web (800k) of build-01, models of gpu-02.
            compose.onNodeWithText("3.3M").assertExists()
            compose.onNodeWithText("380k").assertExists()
            compose.onNodeWithText("Hosts").performClick()
            compose.onNodeWithText("4.1M").assertExists()
            compose.onNodeWithText("Agents").performClick()
            compose.onNodeWithText("Subagents").assertExists()
            compose.onNodeWithText("3.6M").assertExists() // 4.1M + 380k − 900k of subagents
            // Once every series is hidden, the chart is replaced by the hint text.
            compose.onNodeWithText("Hide all").performClick()
            compose.onNodeWithText("All series are toggled off — tap the legend to bring one back.").assertExists()
            // Tapping one legend entry brings its series back, and with it the chart's title.
            compose.onNodeWithText("gpu-02").performClick()
            compose.onNodeWithText("Tokens per day, last 14 days").assertExists()
        }
    }

    @Test
    fun seriesSumRepoAcrossHostsOnTheDayAxisMarkRemovedHostsAndSplitOffSubagents() {
        val end = LocalDate.of(2025, 3, 14)
        // b builds a bucket from a total and an optional cache-read count.
        fun b(total: Long, cache: Long = 0) = UsageBucket(total = total, cacheRead = cache)
        val a = AgentInfo(key = "acme:a", device = "a", repoUsage = listOf(
            RepoUsage("api", b(5), totals = b(100, 40), days = mapOf("2025-03-14" to b(5), "2025-03-01" to b(9), "2025-02-28" to b(7))),
            RepoUsage("web", totals = b(300)),
        ), usage = UsageInfo(today = b(10), totals = b(400, 50), subagent = SubagentUsage(today = b(4), totals = b(90, 20))))
        val c = AgentInfo(key = "acme:c", repoUsage = listOf(RepoUsage("api", b(1), totals = b(20), days = mapOf("2025-03-14" to b(1)))),
            usage = UsageInfo(totals = b(20)))
        // Repos with the same name on different hosts are summed into one series.
        val repos = repoSeries(listOf(a, c), end)
        // In this case web, total 300, comes before api, total 100 + 20 = 120.
        assertEquals(listOf("web", "api"), repos.map { it.label })
        // For api, today is 5 + 1 = 6, the total is 100 + 20 = 120 and the cache is 40 + 0 = 40.
        assertEquals(listOf(6L, 120L, 40L), repos[1].let { listOf(it.today, it.total, it.cache) })
        // The axis runs over the 14 days up to today: 1 March is its first day, 28 February is off it.
        assertEquals(listOf(9L) + List(12) { 0L } + 6L, repos[1].days)

        // acme:none, which has no usage, yields no series, and the removed host c is labelled with
        // " (removed)".
        assertEquals(listOf("a", "c (removed)"), hostSeries(listOf(a, AgentInfo(key = "acme:none")), listOf(c), end).map { it.label })

        val agents = agentSeries(listOf(a, c))
        // The main series is 10 − 4 = 6 today, 400 + 20 − 90 = 330 total and 50 − 20 = 30 cache.
        // The subagent series takes 4, 90 and 20 as they stand.
        assertEquals(listOf(Triple(6L, 330L, 30L), Triple(4L, 90L, 20L)), agents.map { Triple(it.today, it.total, it.cache) })
        // A host with no usage gives no agent series at all.
        assertEquals(emptyList<UsageSeries>(), agentSeries(listOf(AgentInfo(key = "acme:none"))))
    }
}
