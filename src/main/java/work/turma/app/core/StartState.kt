package work.turma.app.core

// Start request state for a task: whether a start is pending, the command id,
// the host, when it was sent, whether the command has been seen, and any error.
data class StartState(
    val pending: Boolean = false,
    val cmdId: String? = null,
    val host: String? = null,
    val at: Long = 0L,
    val sawCmd: Boolean = false,
    val error: String? = null,
)
