package work.turma.app.model

import kotlinx.serialization.Serializable

/** A daemon update in progress; [version] is the target, blank when unknown. */
@Serializable
data class UpdatingInfo(val version: String = "")
