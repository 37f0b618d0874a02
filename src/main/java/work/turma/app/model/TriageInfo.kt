package work.turma.app.model

import kotlinx.serialization.Serializable

/** The host's triage dispatcher; absent [available] decodes as false. */
@Serializable
data class TriageInfo(val available: Boolean = false)
