package work.turma.app.model

import kotlinx.serialization.Serializable

/** `{ ok, run, error }` envelope around an epic-builder run. */
@Serializable
data class EpicBuilderResponse(
    val ok: Boolean = false,
    val run: EpicBuilder? = null,
    val error: String? = null,
)
