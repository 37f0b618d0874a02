package work.turma.app.core

// What the task list shows instead of the plain start button.
sealed interface StartControl {
    /**
     * The form that can be acted on, unlike Busy; error stays null when there is nothing to
     * report.
     */
    data class Button(
        val clone: Boolean, val more: Boolean, val error: String?,
    ) : StartControl
    // A command is in flight: nothing to act on.
    object Busy : StartControl
    // Queued prompt: its position, whether it is blocked and why, plus
    // expired / paused / epic-cap flags.
    data class Queued(
        val position: Int, val blocked: Boolean, val reason: String?,
        val error: String? = null, val expired: Boolean = false,
        val paused: Boolean = false, val epicCap: Boolean = false,
    ) : StartControl
}
