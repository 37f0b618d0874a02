/*
 * Checks pure dashboard helpers: token counts shortened to k, M and B with at most one decimal,
 * the confirmation timer run on the coroutine test clock, and the labels for a host's coding agent
 * and a session's live state.
 */
package work.turma.app.ui

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test
import work.turma.app.core.LiveState
import work.turma.app.model.AgentInfo
import work.turma.app.model.CodingAgent
import work.turma.app.model.LiveSession

/** The dashboard's text and timing rules. */
@OptIn(ExperimentalCoroutinesApi::class)
class DashboardRulesTest {
    @Test
    fun tokenCountsShortenAtEachThousandStep() {
        // Below 1,000 the count stays a bare number. At 1,000 the trailing ".0" is dropped, while
        // 12,345 keeps one decimal as "12.3k".
        assertEquals("999", fmtTokens(999))
        assertEquals("1k", fmtTokens(1_000))
        assertEquals("12.3k", fmtTokens(12_345))
        // Rounds up into the next unit rather than showing "1000k".
        assertEquals("1M", fmtTokens(999_950))
        assertEquals("4.5M", fmtTokens(4_500_000))
        assertEquals("1.2B", fmtTokens(1_234_000_000))
    }

    @Test
    fun armedConfirmationExpiresOnlyAfterItsWindow() = runTest {
        var expired = 0
        // The unarmed call runs inline in the test body and must not count; if it did, the first
        // assertion would see 1.
        confirmationTimeout(false) { expired++ }
        launch { confirmationTimeout(true) { expired++ } }
        advanceTimeBy(CONFIRM_WINDOW_MS - 1)
        // advanceTimeBy leaves tasks due exactly at the new time unrun, so runCurrent is needed
        // before each check. The window plus one millisecond in all fires the armed timer exactly
        // once.
        runCurrent()
        assertEquals(0, expired)
        advanceTimeBy(2)
        runCurrent()
        assertEquals(1, expired)
    }

    @Test
    fun hostAndSessionLabels() {
        // A blank agent name still gives "Claude Code" before the version, and a blank legacy
        // version shows an en dash.
        assertEquals("Claude Code 2.0.14", codingAgentLabel(AgentInfo(codingAgent = CodingAgent("", "2.0.14"))))
        // A legacy "version (name)" string is trimmed and shown name first.
        assertEquals("Claude Code 2.0.14", codingAgentLabel(AgentInfo(claudeVersion = " 2.0.14 (Claude Code)\n")))
        assertEquals("Claude Code 2.1", codingAgentLabel(AgentInfo(claudeVersion = "2.1")))
        assertEquals("\u2013", codingAgentLabel(AgentInfo(claudeVersion = " ")))
        assertEquals("starting…", liveStateLabel(LiveState.WORKING, null))
        assertEquals("waiting for you", liveStateLabel(LiveState.WAITING, LiveSession()))
    }
}
