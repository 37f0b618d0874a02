package work.turma.app.net

import kotlinx.serialization.Serializable

/**
 * Body of a spawn: a new session in [repo] (blank for the repos root) started with [prompt]. Blank
 * options stand for the host's defaults and, like an empty [uploadIds], are left out of the
 * encoded form.
 */
@Serializable
data class SpawnRequest(
    val repo: String,
    val prompt: String,
    val label: String = "",
    val baseRef: String = "",
    val model: String = "",
    val permissionMode: String = "",
    val modelSource: String = "",
    val localModel: String = "",
    val agentType: String = "",
    val uploadIds: List<String> = emptyList(),
)
