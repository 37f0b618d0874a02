package work.turma.app.core

// Visual status flags for a block in the Week grid.
data class CalStyle(
    val canceled: Boolean = false,
    val past: Boolean = false,
    val tentative: Boolean = false,
    val free: Boolean = false,
    val ooo: Boolean = false,
    val tenir: Boolean = false,
)
