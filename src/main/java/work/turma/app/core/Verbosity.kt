package work.turma.app.core

/** How thought blocks are rendered: the per-chat verbosity. */
enum class Verbosity {
    /** No thought cards. */
    OFF,

    FOLD,

    SHOW,
}
