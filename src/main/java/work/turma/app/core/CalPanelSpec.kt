/*
 * Value bundling a site, an ordered list of meeting ids and a dailyAt Long.
 */
package work.turma.app.core

data class CalPanelSpec(val site: String, val meetingIds: List<String>, val dailyAt: Long)
