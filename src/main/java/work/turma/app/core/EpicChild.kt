package work.turma.app.core

/** One child of an epic for the dependency view. */
data class EpicChild(
    val key: String,
    val summary: String,
    /** done | running | ready | blocked */
    val status: EpicChildStatus,
)
