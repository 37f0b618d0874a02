/*
 * Holds one serializable item with text fields, quotes, duplicate keys and an optional review.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when input omits any field.
 */
@Serializable
data class MeetingItem(
    val id: String = "",
    val kind: String = "",
    val title: String = "",
    val description: String = "",
    val suggestedAssignee: String = "",
    val due: String = "",
    val quotes: List<MeetingQuote> = emptyList(),
    val duplicateKeys: List<String> = emptyList(),
    val repoGuess: String = "",
    val review: MeetingReview? = null,
)
