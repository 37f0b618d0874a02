package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * A dialog the session's pane shows: its [id] (empty when the agent sends none), the [prompt],
 * the [detail] under it and the numbered [options].
 */
@Serializable
data class PanePrompt(
    val id: String = "",
    val prompt: String = "",
    val detail: String = "",
    val options: List<PaneOption> = emptyList(),
)
