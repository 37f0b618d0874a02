/*
 * Holds site, meeting id and title strings for kotlinx.serialization to encode and decode.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * Default values make each field optional when decoding.
 */
@Serializable
data class CalendarCapture(
    val site: String = "",
    val meetingId: String = "",
    val title: String = "",
)
