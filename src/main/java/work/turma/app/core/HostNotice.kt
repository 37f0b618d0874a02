package work.turma.app.core

/** A calendar host worth a note over the week: offline, with a sync [error], or still syncing.
 *  [never] = no synced range covers the week yet. */
data class HostNotice(
    val host: String,
    val device: String,
    val syncedAt: Long,
    val offline: Boolean,
    val error: String,
    val syncing: Boolean,
    val never: Boolean,
)
