package work.turma.app.net

import kotlinx.serialization.Serializable

/** Encodes as an object with one "label" field: the operator's name for a session. */
@Serializable
data class LabelRequest(val label: String)
