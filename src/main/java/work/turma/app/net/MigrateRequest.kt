package work.turma.app.net

import kotlinx.serialization.Serializable

/** Request body carrying the target `host`. */
@Serializable
data class MigrateRequest(val host: String)
