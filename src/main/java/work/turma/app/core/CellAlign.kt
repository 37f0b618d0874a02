package work.turma.app.core

// Horizontal alignment of a table cell.
enum class CellAlign { NONE, LEFT, CENTER, RIGHT }
