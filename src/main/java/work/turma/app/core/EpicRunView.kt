package work.turma.app.core

/**
 * Display-ready summary of a per-epic dependency-run state.
 */
data class EpicRunView(
    val state: String,
    val paused: Boolean,
    val total: Int,
    val done: Int,
    val counts: Map<EpicChildStatus, Int>,
    /** children grouped into waves. */
    val waves: List<List<EpicChild>>,
    /** children that sit on a dependency cycle. */
    val cycleChildren: List<EpicChild>,
    /** whether the dependencies contain a cycle. */
    val cycle: Boolean,
    /** the concurrency cap, when known. */
    val maxConcurrent: Int? = null,
) {
    /**
     * A status missing from counts reads as 0, so the map never needs explicit zero entries for
     * absent statuses.
     */
    fun count(s: EpicChildStatus): Int = counts[s] ?: 0
}
