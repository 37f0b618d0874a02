/*
 * Exercises the board's pure rules on small fixed inputs: boardTickets filters and sorts tickets
 * by a BoardView, boardFilters counts the options of each filter group, ticketSession finds the
 * agent session whose branch names a ticket, and epicRunView turns an epic run plus the board's
 * tickets into a status for each child. Every expectation compares whole lists, so the order the
 * rules produce is tested along with the contents.
 */
package work.turma.app.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import work.turma.app.model.AgentInfo
import work.turma.app.model.EpicRun
import work.turma.app.model.JiraTicket
import work.turma.app.model.SessionInfo

/** The board's rules: its filters and sorts, the session of a ticket, and an epic run by wave. */
class BoardRulesTest {
    /**
     * The summary defaults to the key, so a summary sort only separates tickets that are given
     * one.
     */
    private fun t(key: String, status: String, category: String, summary: String = key) = JiraTicket(key, summary, status, category)

    /**
     * Three API tickets and one WEB ticket across all three status categories, so each filter
     * group has several options to count.
     */
    private val tickets = listOf(
        t("API-10", "To Do", "new", "b"), t("API-2", "Done", "done", "a"), t("WEB-1", "To Do", "new", "c"), t("API-9", "In Review", "indeterminate", "d"),
    )

    @Test
    fun filtersCountWithinTheOtherGroupsAndSortsByKeyNumber() {
        val view = BoardView(f = mapOf("project" to listOf("API")))
        // With no sort set, the tickets that pass the project pick keep their input order.
        assertEquals(listOf("API-10", "API-2", "API-9"), boardTickets(tickets, view).map { it.key })
        // The status counts are those of the API tickets; the project counts ignore the project pick.
        val (status, project) = boardFilters(tickets, view)
        // Status options come out sorted by value, each counted among the API tickets only, which
        // is one apiece here.
        assertEquals(listOf("Done" to 1, "In Review" to 1, "To Do" to 1), status.options.map { it.value to it.count })
        // The project group counts all four tickets as if no project were picked, so WEB still
        // shows 1; the last field marks API as the picked value.
        assertEquals(listOf(FilterOption("API", "API", 3, true), FilterOption("WEB", "WEB", 1, false)), project.options)
        // A picked value nothing matches any more stays listed, at 0.
        val gone = boardFilters(tickets, BoardView(q = "c", f = mapOf("status" to listOf("Done")))).first()
        // The query "c" leaves only WEB-1, which is To Do; the picked Done matches nothing but is
        // still listed at 0, while In Review, at 0 and unpicked, is not.
        assertEquals(listOf("Done" to 0, "To Do" to 1), gone.options.map { it.value to it.count })

        // Sorting by key orders by project and then by the key's number as a number, so API-9
        // comes before API-10.
        assertEquals(listOf("API-2", "API-9", "API-10", "WEB-1"), boardTickets(tickets, BoardView(sort = "key")).map { it.key })
        // hideDone drops API-2, and the reversed summary sort puts d, c, b in that order: API-9,
        // WEB-1, API-10.
        assertEquals(listOf("API-9", "WEB-1", "API-10"), boardTickets(tickets, BoardView(sort = "summary", rev = true, hideDone = true)).map { it.key })
    }

    @Test
    fun aTicketsSessionIsTheOneOnABranchNamedAfterIt() {
        fun s(id: String, branch: String, status: String = "running") = SessionInfo(id = id, branch = branch, status = status)
        val agents = listOf(
            AgentInfo(key = "a", sessions = listOf(s("1", "API-12"), s("2", "feat/api-1-old", "stopped"))),
            AgentInfo(key = "b", sessions = listOf(s("3", "API-1-retry"))),
        )
        // Branch API-12 is not taken for API-1; the answer here is agent b's running session on
        // API-1-retry, not agent a's stopped one on feat/api-1-old.
        assertEquals("b" to "3", ticketSession(agents, "API-1")?.let { it.first to it.second.id })
        // A lower-case key still finds the API-12 branch, so the match ignores case.
        assertEquals("a" to "1", ticketSession(agents, "api-12")?.let { it.first to it.second.id })
        // API-123 does not match the branch API-12, because the key may not stop partway through a
        // number.
        assertNull(ticketSession(agents, "API-123"))
    }

    @Test
    fun anEpicsChildrenAreReadyOnlyOnceTheEarlierWavesAreDone() {
        // Two waves in order, two children caught in a dependency cycle, and only A-1 recorded as
        // done by the run itself.
        val run = EpicRun(
            children = listOf("A-1", "A-2", "A-3", "A-4", "A-5"),
            waves = listOf(listOf("A-1", "A-2"), listOf("A-3")),
            cycle = listOf("A-4", "A-5"),
            doneChildren = listOf("A-1"),
        )
        // The board reports A-2 as Done, so the whole first wave counts as done even though the
        // run lists only A-1.
        val board = listOf(t("A-2", "Done", "done"), t("A-4", "To Do", "new"))
        val v = epicRunView(run, board)
        assertEquals(listOf(listOf(EpicChildStatus.DONE, EpicChildStatus.DONE), listOf(EpicChildStatus.READY)), v.waves.map { w -> w.map { it.status } })
        // Children in the cycle stay blocked whatever their board status; A-4 here is only To Do.
        assertEquals(listOf(EpicChildStatus.BLOCKED, EpicChildStatus.BLOCKED), v.cycleChildren.map { it.status })
        assertEquals(2, v.done)
        assertEquals(2, v.count(EpicChildStatus.BLOCKED))
        // A wave still open blocks the next.
        val open = epicRunView(run.copy(doneChildren = emptyList()), listOf(t("A-2", "In Progress", "indeterminate")))
        // Nothing done and A-2 in progress: A-1 is ready, A-2 running, and the later wave's A-3
        // blocked.
        assertEquals(listOf(EpicChildStatus.READY, EpicChildStatus.RUNNING, EpicChildStatus.BLOCKED), open.waves.flatten().map { it.status })
    }
}
