package work.turma.app.model

import kotlinx.serialization.Serializable

/** Envelope around a JiraIssueDetail. */
@Serializable
data class JiraIssueEnvelope(
    val issue: JiraIssueDetail? = null,
    val error: String? = null,
    val stale: Boolean = false,
    val pending: Boolean = false,
)
