package work.turma.app.model

import kotlinx.serialization.Serializable

/** A limit window. All fields are defaulted so a partial or absent window decodes. */
@Serializable
data class LimitWindow(
    val usedPct: Double? = null,
    val resetsAt: Long? = null,
    val dayLabels: List<String> = emptyList(),
)
