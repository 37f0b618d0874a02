/*
 * Tests the pure fleet helpers behind the dashboard, sessions tab and chat header: org scoping and
 * colours, the fleet summary, a session's live state, attention texts and ages, session names,
 * move targets, the tail merge and the model-source memo. A fixed now in epoch milliseconds lets
 * every age and silence check be traced by hand.
 */
package work.turma.app.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import work.turma.app.model.AgentInfo
import work.turma.app.model.Attention
import work.turma.app.model.AttentionHint
import work.turma.app.model.Capacity
import work.turma.app.model.LiveSession
import work.turma.app.model.ModelUsage
import work.turma.app.model.PanePrompt
import work.turma.app.model.RepoInfo
import work.turma.app.model.SessionInfo
import work.turma.app.model.TailEntry
import work.turma.app.model.UsageBucket
import work.turma.app.model.UsageInfo

/** The fleet and session rules the dashboard, sessions tab and chat header rest on. */
class FleetRulesTest {
    private val now = 1_750_000_000_000L
    /**
     * The week total is twice today's and the all-time total ten times, so the summary's sums are
     * easy to check.
     */
    private fun usage(today: Long, vararg models: Pair<String, Long>) = UsageInfo(
        today = UsageBucket(total = today), week = UsageBucket(total = today * 2), totals = UsageBucket(total = today * 10),
        models = models.map { ModelUsage(it.first, it.second) })

    @Test
    fun orgFilterScopesHostsRetiredUsageAndKeepsColours() {
        val a1 = AgentInfo(key = "acme:a1", org = "acme")
        val g1 = AgentInfo(key = "globex:g1", org = "globex")
        val old = AgentInfo(key = "old")
        val agents = listOf(a1, g1, old)
        // An empty org set means no filter at all.
        assertEquals(agents, scopedAgents(agents, emptySet()))
        // Picking an org drops agents of other orgs and agents with no org.
        assertEquals(listOf(a1), scopedAgents(agents, setOf("acme")))
        // A removed host that came back is counted live, not twice.
        val retired = listOf(AgentInfo(key = "acme:a1", org = "acme"), AgentInfo(key = "acme:gone", org = "acme"),
            AgentInfo(key = "globex:gone", org = "globex"))
        // The retired acme:a1 is live again, so it is left out; the globex host is outside the
        // pick.
        assertEquals(listOf("acme:gone"), scopedRetired(retired, agents, setOf("acme")).map { it.key })
        // The hub's index stands; other orgs take the lowest free one in name order; no org, no colour.
        assertEquals(mapOf("acme" to 1, "globex" to 0, "initech" to 2),
            orgColorMap(listOf("initech", "globex", "acme", "", "acme"), mapOf("acme" to 1)))
        assertEquals("acme", a1.siteKeyOf())
        // An agent with no org gives the empty org.
        assertEquals("", orgOf(old))
    }

    @Test
    fun summaryCountsHostsSessionsAndTokensInclRemovedHosts() {
        val agents = listOf(
            AgentInfo(key = "acme:a1", online = true, capacity = Capacity(maxSessions = 4), usage = usage(100, "claude-sonnet-4-20250514" to 900),
                sessions = listOf(SessionInfo(status = "running", attention = Attention("needs-you:question")),
                    SessionInfo(status = "running", attention = Attention("idle")), SessionInfo(status = "running"), SessionInfo(status = "queued"))),
            AgentInfo(key = "acme:a2", device = "desk", online = true, capacity = Capacity(maxSessions = 2), usage = usage(10, "claude-opus-4" to 50)),
            AgentInfo(key = "acme:off", online = false, capacity = Capacity(maxSessions = 8)),
        )
        val s = fleetSummary(agents, listOf(AgentInfo(key = "acme:gone", usage = usage(1, "claude-opus-4" to 2000))))
        // Two of three hosts online; capacity 6 counts only online hosts, 4 plus 2; 3 running and
        // 4 sessions in all; 2 waiting, the question and the idle one.
        assertEquals(listOf(2, 3, 6, 3, 4, 2), listOf(s.hostsOnline, s.hostsTotal, s.maxSessions, s.running, s.totalSessions, s.waiting))
        // A host's device name is used where set, otherwise the key without its org prefix.
        assertEquals(listOf("a1", "desk"), s.devices)
        // The removed host's usage is added in: 100 + 10 + 1 = 111 today, 222 for the week and
        // 1110 overall.
        assertEquals(listOf(111L, 222L, 1110L), listOf(s.tokensToday, s.tokensWeek, s.tokensAllTime))
        // The later model name ranks first on its 50 + 2000 tokens over the other's 900; the
        // vendor prefix and date suffix are dropped.
        assertEquals("opus-4, sonnet-4", s.topModels)
        assertTrue(s.retiredCounted)
        val bare = fleetSummary(listOf(AgentInfo(key = "x", online = true)), emptyList())
        // No capacity on any host gives null, no models give an en dash, and with no removed hosts
        // retiredCounted is false.
        assertNull(bare.maxSessions)
        assertEquals("–", bare.topModels)
        assertFalse(bare.retiredCounted)
    }

    @Test
    fun liveStateFromStatusHostSilenceAndPane() {
        val run = SessionInfo(status = "running", session = LiveSession())
        // An empty status is STOPPED whatever the host or pane say.
        assertEquals(LiveState.STOPPED, liveState(run.copy(status = ""), now, now))
        // A host silent one millisecond longer than HOST_SILENT_MS makes a running session
        // HOLDING; exactly at the limit it is still IDLE.
        assertEquals(LiveState.HOLDING, liveState(run, now - HOST_SILENT_MS - 1, now))
        assertEquals(LiveState.IDLE, liveState(run, now - HOST_SILENT_MS, now))
        // A last-seen of 0 counts as IDLE, not as silence.
        assertEquals(LiveState.IDLE, liveState(run, 0, now))
        assertEquals(LiveState.WORKING, liveState(run.copy(session = LiveSession(paneBusy = true)), now, now))
        // A question, a pane prompt or a needs-you attention makes the session WAITING, even over
        // a busy pane.
        assertEquals(LiveState.WAITING, liveState(run.copy(session = LiveSession(paneBusy = true, question = "Go?")), now, now))
        assertEquals(LiveState.WAITING, liveState(run.copy(session = LiveSession(panePrompt = PanePrompt())), now, now))
        assertEquals(LiveState.WAITING, liveState(run.copy(attention = Attention("needs-you:permission")), now, now))
        // The tunnel counts as online only when the host and its terminal both are; a missing
        // agent is offline.
        assertTrue(tunnelOnlineOf(AgentInfo(online = true, terminalOnline = true)))
        assertFalse(tunnelOnlineOf(AgentInfo(online = false, terminalOnline = true)))
        assertFalse(tunnelOnlineOf(null))
    }

    @Test
    fun attentionTextsAndAges() {
        // A permission request five minutes old, with a reason and a hint that suggests an answer.
        val perm = Attention("needs-you:permission", since = now - 5 * 60_000, why = "wants to run rm",
            hint = AttentionHint("Deploy step", "", "yes"))
        assertTrue(attentionDialog(perm))
        assertFalse(attentionStalled(perm))
        assertEquals("needs your permission", attentionLabel(perm))
        assertEquals("ready for review", attentionLabel(Attention("idle")))
        assertNull(attentionLabel(Attention("")))
        // The age is given in whole minutes; idle attention shows no age.
        assertEquals("5m", attentionFor(perm, now))
        assertEquals("", attentionFor(Attention("idle"), now))
        assertEquals("Deploy step", attentionHintLine(perm))
        // The suggested answer is wrapped in curly quotes; with no attention the text is empty.
        assertEquals("suggested: \u201Cyes\u201D", attentionSuggested(perm))
        assertEquals("", attentionSuggested(null))
        // A permission's reason has its own line; a stalled one is the work line at risk.
        assertNull(workLine(SessionInfo(attention = perm)))
        assertEquals(WorkLine("tests hang", true), workLine(SessionInfo(attention = Attention("stalled", why = "tests hang"))))
        val asked = SessionInfo(session = LiveSession(question = "Go?"), attention = Attention("working", since = now - 2 * 3_600_000))
        // The question text is followed by the age of the attention, two hours here.
        assertEquals("asked you a question · 2h", waitingRow(asked, now))
        assertNull(waitingRow(SessionInfo(session = LiveSession()), now))
        // Forty seconds before now reads "just now", sixty seconds "1m ago", three days "3d ago",
        // and text that is not a timestamp comes back unchanged.
        assertEquals("just now", ageStr("2025-06-15T15:06:00+00:00", now))
        assertEquals("1m ago", ageStr("2025-06-15T15:05:40Z", now))
        assertEquals("3d ago", ageStr("2025-06-12T15:06:40Z", now))
        assertEquals("soon", ageStr("soon", now))
    }

    @Test
    fun sessionNamesAndHeader() {
        val s = SessionInfo(id = "s-1", branch = "feat/x", repo = "api")
        assertEquals("feat/x", sessionName(s))
        assertEquals("Rate limits", sessionName(s.copy(label = "Rate limits")))
        // A label wins over the branch, and a root session is named by its id.
        assertEquals("s-1", sessionName(s.copy(root = true)))
        assertEquals("laptop · api · feat/x", sessionHeaderMeta("laptop", s))
        assertEquals("laptop · repos root", sessionHeaderMeta("laptop", s.copy(root = true, repo = "")))
        // bareKey drops the org prefix up to the colon and leaves a key without one as it is.
        assertEquals("build-01", "acme:build-01".bareKey())
        assertEquals("solo", "solo".bareKey())
        // Trimming follows JavaScript's trim: the BOM, the ideographic space and the newline go,
        // but the control character stays.
        assertEquals("x\u001f", "\ufeff\u3000x\u001f\n".jsTrim())
        assertEquals(listOf("host offline", "connecting…", "● live"),
            listOf(liveMarker(false, true), liveMarker(true, false), liveMarker(true, true)))
    }

    @Test
    fun moveTargetsAreOtherOnlineHostsOfTheOrgWithTheRepo() {
        val s = SessionInfo(id = "s", repo = "api")
        val from = AgentInfo(key = "acme:a", org = "acme", online = true)
        val ok = AgentInfo(key = "acme:b", org = "acme", online = true, repos = listOf(RepoInfo("api")))
        val agents = listOf(from, ok, ok.copy(key = "acme:c", repos = listOf(RepoInfo("web"))),
            ok.copy(key = "acme:d", online = false), ok.copy(key = "globex:e", org = "globex"))
        // Excluded: the source host, a host without the repo, an offline host, and a host of
        // another org.
        assertEquals(listOf("acme:b"), eligibleMoveTargets(agents, "acme:a", s).map { it.key })
        // A root session needs no repo, so any other online host of the org qualifies; a source
        // key not in the list gives no targets.
        assertEquals(listOf("acme:b", "acme:c"), eligibleMoveTargets(agents, "acme:a", s.copy(root = true)).map { it.key })
        assertEquals(emptyList<AgentInfo>(), eligibleMoveTargets(agents, "gone", s))
    }

    @Test
    fun tailMergesByIdAndModelSwitchMemoSettles() {
        val e = listOf(TailEntry("1", "user"), TailEntry("2", "assistant"))
        assertEquals(listOf(TailEntry("1", "user"), TailEntry("2", "assistant", "x"), TailEntry("3", "user")),
            mergeTail(e, listOf(TailEntry("2", "assistant", "x"), TailEntry("3", "user"))))
        val memo = ModelSource.Pending("s", "local", now)
        // The memo stands while the hub has not reported a source and less than MEMO_MS has
        // passed, and also while the session is missing.
        assertEquals(memo, ModelSource.settle(memo, SessionInfo(id = "s"), now + 1_000))
        assertEquals(memo, ModelSource.settle(memo, null, now + 1_000))
        // It clears once the hub reports the same source, or once MEMO_MS has passed.
        assertNull(ModelSource.settle(memo, SessionInfo(id = "s", modelSource = "local"), now + 1_000))
        assertNull(ModelSource.settle(memo, SessionInfo(id = "s"), now + ModelSource.MEMO_MS))
        assertEquals(memo, ModelSource.afterAttempt(memo, true))
        // A successful attempt keeps the memo; a failed one drops it.
        assertNull(ModelSource.afterAttempt(memo, false))
    }
}
