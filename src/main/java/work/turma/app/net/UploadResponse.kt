package work.turma.app.net

import kotlinx.serialization.Serializable

/** The hub's answer to a file upload: the id that a later request attaches it by. */
@Serializable
data class UploadResponse(val uploadId: String = "")
