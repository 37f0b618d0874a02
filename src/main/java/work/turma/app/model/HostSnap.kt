package work.turma.app.model

import kotlinx.serialization.Serializable

/** What the host reports about its machine; [hostname] is null until reported. */
@Serializable
data class HostSnap(val hostname: String? = null)
