/*
 * Serializable wrapper for a list of ArchiveSession values; an absent list decodes as empty.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

@Serializable
data class ArchiveListResponse(val sessions: List<ArchiveSession> = emptyList())
