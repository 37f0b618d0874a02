package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * A missing ok decodes as false; error stays null when absent.
 */
@Serializable
data class StatusChangePost(
    val ok: Boolean = false,
    val cmdId: String = "",
    val host: String = "",
    val error: String? = null,
)
