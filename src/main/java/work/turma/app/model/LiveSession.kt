package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * What the session's pane shows now: the last transcript entries ([tail]), whether the pane is
 * busy, the open [question] (empty for none) and an open [panePrompt].
 */
@Serializable
data class LiveSession(
    val tail: List<TailEntry> = emptyList(),
    val paneBusy: Boolean = false,
    val question: String = "",
    val panePrompt: PanePrompt? = null,
)
