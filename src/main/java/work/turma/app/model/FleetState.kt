package work.turma.app.model

/**
 * The fleet as the shared poller last saw it: the hub's [answer], whether a load is running, and
 * the last load's error (null when it succeeded). Readers take the answer's sections from here.
 */
data class FleetState(
    val answer: AgentsResponse = AgentsResponse(),
    val loading: Boolean = true,
    val error: String? = null,
) {
    val now get() = answer.now
    val agents get() = answer.agents
    val retiredUsage get() = answer.retiredUsage
    val orgColors get() = answer.orgColors
    val pushEnabled get() = answer.pushEnabled
    val meetingProposals get() = answer.meetingProposals
}
