package work.turma.app.core

/** How thought blocks are rendered. */
enum class ThoughtDisplay {
    /** No thought cards. */
    OFF,

    FOLD,

    SHOW,
}
