/*
 * Runs FleetViewModel's dashboard actions against a started hub and checks their results in the
 * view model's fleet, its pending map, its messages and the hub's own state. setUp signs in at the
 * hub directly, collects messages before the view model starts, and waits until the build host is
 * listed. await is how every step waits: it idles the main looper and polls a lookup until it
 * returns a value, and host and session are the lookups used most. Failed actions are checked
 * through the last collected message, which carries the hub's reason.
 */
package work.turma.app.vm

import android.net.Uri
import android.os.Looper
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import work.turma.app.TurmaApplication
import work.turma.app.core.AttachStatus
import work.turma.app.core.RepoDelete
import work.turma.app.data.Config
import work.turma.app.model.AgentInfo
import work.turma.app.model.SessionInfo
import work.turma.hub.HubState
import work.turma.hub.StandInHub
import work.turma.hub.list
import work.turma.hub.str
import work.turma.hub.with

/** The dashboard's actions, through [FleetViewModel] against the stand-in hub. */
@RunWith(RobolectricTestRunner::class)
class FleetActionsTest {
    private val hub = StandInHub().start()
    private val app = RuntimeEnvironment.getApplication() as TurmaApplication
    /**
     * An unconfined scope runs the message collector at once on the calling thread, so messages
     * reach the list without a dispatcher of their own.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)
    private val messages = mutableListOf<String>()
    private lateinit var vm: FleetViewModel

    @Before
    fun setUp() {
        // The session token comes straight from hub state, with no login request.
        app.container.config.save(Config.Settings(configured = true, hubUrl = hub.url, user = HubState.USER, sessionToken = hub.state.signIn()))
        vm = FleetViewModel(app)
        // Collection starts before vm.start, so messages from startup are not missed.
        scope.launch { vm.messages.collect { messages += it } }
        vm.start()
        // host returns a blank AgentInfo while BUILD is absent, and its empty key means keep
        // waiting.
        await { host(BUILD).takeIf { it.key.isNotEmpty() } }
    }

    @After
    fun tearDown() {
        scope.cancel()
        hub.shutdown()
    }

    @Test
    fun spawnSendsTheFinishedAttachmentsAndShowsTheNewSession() {
        // The text is 22 characters of ASCII, so the file is 22 bytes, the size asserted below.
        val file = File.createTempFile("notes", ".txt").apply { writeText("remember the edge case") }
        vm.attachSpawn(BUILD, "api", listOf(Uri.fromFile(file)))
        // Spawn attachments are keyed by host key, "::" and repo, and the wait lasts until the
        // single attachment is READY.
        val att = await { vm.spawnAtt.value["$BUILD::api"]?.singleOrNull()?.takeIf { it.status == AttachStatus.READY } }
        assertEquals(22L, att.size)
        // The arguments are positional; the label "Limits" and the mode "plan" are what the checks
        // below look for.
        vm.spawn(BUILD, "api", "add rate limits", "Limits", "main", "", "plan", "", "", "claude")
        val s = await { host(BUILD).sessions.firstOrNull { it.label == "Limits" } }
        assertEquals("running" to "plan", s.status to s.permissionMode)
        // The attachment went with the spawn and was then cleared.
        val sent = hub.state.hosts.first { it.str("key") == BUILD }.list("sessions").first { it.jsonObject.str("id") == s.id }
        // A JsonPrimitive string prints with its quotes, so they are trimmed before comparing with
        // the upload id.
        assertEquals(att.uploadId, sent.jsonObject.list("uploadIds").single().toString().trim('"'))
        // After the spawn, the repo's attachment list is left empty.
        await { vm.spawnAtt.value["$BUILD::api"].orEmpty().takeIf { it.isEmpty() } }
    }

    @Test
    fun resumeStartsTheTranscriptAndTakesItOffTheRepo() {
        vm.resumeTranscript(BUILD, "t-0417", "")
        val s = await { host(BUILD).sessions.firstOrNull { it.transcriptId == "t-0417" } }
        assertEquals("api", s.repo)
        // The resumed transcript is no longer offered as resumable on api.
        assertTrue(host(BUILD).repos.first { it.name == "api" }.resumable.isEmpty())
        // A transcript that is no longer there is refused with the hub's reason.
        vm.resumeTranscript(BUILD, "t-0417", "")
        // Resuming the same transcript a second time is refused, and the hub's reason arrives as a
        // message prefixed with ✗.
        await { messages.lastOrNull()?.takeIf { it == "✗ no transcript t-0417" } }
    }

    @Test
    fun sessionActionsArePendingUntilTheFleetShowsThemAndFailuresSaySo() {
        vm.kill(BUILD, "s-101")
        // The pending mark is set as soon as kill is called, before the hub answers.
        assertEquals("kill", FleetViewModel.sessPending(vm.pending.value, BUILD, "s-101"))
        await { session("s-101")?.takeIf { it.status == "stopped" } }
        // The mark clears once the fleet shows the session stopped.
        await { vm.pending.value.takeIf { it.isEmpty() } }
        // Killing a queued session cancels it: it leaves the list.
        vm.kill(BUILD, "s-103")
        // A queued session that is killed disappears from the host's sessions instead of showing
        // as stopped.
        await { host(BUILD).takeIf { h -> h.sessions.none { it.id == "s-103" } } }
        // A branch name with a slash reaches the hub whole.
        vm.stopSession(BUILD, "fix/login-redirect")
        await { session("s-102")?.takeIf { it.status == "stopped" } }
        vm.start(BUILD, "s-404")
        await { messages.lastOrNull()?.takeIf { it == "✗ no session s-404" } }
        // A failed action leaves no pending mark behind.
        assertNull(FleetViewModel.sessPending(vm.pending.value, BUILD, "s-404"))
    }

    @Test
    fun pruneDropsMergedWorktreesAndDeleteRemovesTheRepo() {
        // s-099 gets a merged PR, which makes its worktree one that prune removes.
        hub.state.updateSession(BUILD, "s-099") {
            it.with("prs" to JsonArray(listOf(buildJsonObject { put("number", 212); put("state", "merged") })))
        }
        vm.prune(BUILD, "api")
        await { host(BUILD).takeIf { h -> h.sessions.none { it.id == "s-099" } } }
        vm.deleteRepo(BUILD, "web")
        // Deleting a repo is tracked under repoDeleteKey in the same pending map.
        assertTrue(FleetViewModel.repoDeleteKey(BUILD, "web") in vm.pending.value)
        val h = await { host(BUILD).takeIf { h -> h.repos.none { it.name == "web" } } }
        // The note is built from the host after deletion and counts the session worktrees that
        // went with the repo.
        assertEquals("deleted web and 2 session worktrees", RepoDelete.note(RepoDelete.record(h, "web")))
        await { vm.pending.value.takeIf { it.isEmpty() } }
    }

    @Test
    fun restartAgentRestartsAnOnlineHostOnly() {
        val before = host(BUILD).startedAt
        vm.restartAgent(BUILD)
        // A changed startedAt shows that the host restarted.
        await { host(BUILD).takeIf { it.startedAt != before } }
        vm.restartAgent("acme:laptop-ana")
        // laptop-ana is offline, so the restart is refused with that reason.
        await { messages.lastOrNull()?.takeIf { it == "✗ the host is offline" } }
    }

    /**
     * An absent host yields an empty AgentInfo instead of null, so callers can test its key or its
     * lists.
     */
    private fun host(key: String): AgentInfo = vm.fleet.value.agents.firstOrNull { it.key == key } ?: AgentInfo()

    private fun session(id: String): SessionInfo? = host(BUILD).sessions.firstOrNull { it.id == id }

    /** Runs the main looper until [what] gives a value (at most 10 s). */
    private fun <T : Any> await(what: () -> T?): T {
        // 500 rounds with a 20 ms sleep give about 10 s, plus whatever time the idling takes.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            Thread.sleep(20)
        }
        // The failure message includes the messages and the fleet's error, loading flag and host
        // count, to show why the wait ran out.
        fail("timed out; messages: $messages; fleet: ${vm.fleet.value.error} ${vm.fleet.value.loading} ${vm.fleet.value.agents.size}")
        // fail always throws; error only satisfies the return type T.
        error("unreachable")
    }

    private companion object {
        const val BUILD = "acme:build-01"
    }
}
