package work.turma.app.ui

/**
 * How the chat header fits its window: whether the window is short, and
 * whether the meta line is shown.
 */
data class ChatHeaderFit(val shortWindow: Boolean, val showMeta: Boolean)
