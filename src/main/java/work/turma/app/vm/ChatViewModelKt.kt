package work.turma.app.vm

import work.turma.app.model.PanePrompt

/**
 * Forty-five seconds in milliseconds.
 */
const val PANE_ANSWER_HOLD_MS = 45_000L

/**
 * Identity of a prompt across snapshots: its id, or its prompt and detail when the id is empty.
 */
fun panePromptKey(p: PanePrompt): String = p.id.ifEmpty { p.prompt + "\u0000" + p.detail }
