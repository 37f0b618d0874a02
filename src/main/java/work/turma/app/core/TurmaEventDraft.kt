/*
 * Holds a calendar-style event form as an immutable data class and derives two flags from its id
 * and scope strings.
 */
package work.turma.app.core

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneOffset

/**
 * Only the four date/time fields and timeZone lack defaults, so every construction must supply
 * them; each zone offset is nullable.
 */
data class TurmaEventDraft(
    val id: String = "", val version: Long? = null,
    val subject: String = "", val required: String = "", val optional: String = "",
    val startDate: LocalDate, val startTime: LocalTime, val endDate: LocalDate, val endTime: LocalTime,
    val startOffset: ZoneOffset? = null, val startOffsetAt: LocalDateTime? = null,
    val endOffset: ZoneOffset? = null, val endOffsetAt: LocalDateTime? = null,
    val allDay: Boolean = false, val timeZone: String,
    val location: String = "", val online: Boolean = false, val joinUrl: String = "",
    val body: String = "", val busy: String = "busy", val reminder: String = "",
    val categories: String = "",
    val `private`: Boolean = false, val sensitivity: String = "normal",
    val orgs: Set<String> = emptySet(), val invites: Boolean = false,
    val reqResp: Boolean = true, val allowFwd: Boolean = true,
    val repeat: RepeatForm = RepeatForm(),
    val scope: String = "", val seriesDate: LocalDate? = null, val openDate: LocalDate? = null,
    val wholeCount: Boolean = false,
) {
    /**
     * Any non-empty id, even whitespace, yields true; the default empty id yields false.
     */
    val editing: Boolean get() = id.isNotEmpty()
    /**
     * True only for the exact lowercase string "occurrence"; the empty default or any other case
     * gives false.
     */
    val oneOccurrence: Boolean get() = scope == "occurrence"
}
