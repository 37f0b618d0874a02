package work.turma.app.net

import kotlinx.serialization.Serializable

/** The `refused` part of an archive 404: the agent's last push of the conversation was refused. */
@Serializable
data class ArchiveRefusal(
    val host: String = "",
    val error: String = "",
)

/** The `ingestClosed` part of an archive 404: the hub has been reloading its index [since] (epoch ms). */
@Serializable
data class ArchiveIngestClosed(
    val since: Double = 0.0,
)
