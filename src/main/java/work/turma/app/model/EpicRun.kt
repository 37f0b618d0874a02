package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * Live Epic Runner state.
 */
@Serializable
data class EpicRun(
    val epicKey: String = "",
    val siteKey: String = "",
    val state: String = "running",
    val children: List<String> = emptyList(),
    val waves: List<List<String>> = emptyList(),
    val cycle: List<String> = emptyList(),
    val doneChildren: List<String> = emptyList(),
    /** child key → human title. */
    val childTitles: Map<String, String> = emptyMap(),
    val paused: Boolean = false,
    val maxConcurrent: Int? = null,
    val startedAt: Long = 0,
    val updatedAt: Long = 0,
)
