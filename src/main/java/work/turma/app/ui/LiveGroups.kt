/*
 * Holds four lists of RankedSession; sleeping is empty unless passed.
 */
package work.turma.app.ui

data class LiveGroups(
    val review: List<RankedSession>,
    val active: List<RankedSession>,
    val idle: List<RankedSession>,
    val sleeping: List<RankedSession> = emptyList(),
)
