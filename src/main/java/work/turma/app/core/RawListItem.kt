package work.turma.app.core

// A parsed list item.
private data class RawListItem(
    val indent: Int,
    val ordered: Boolean,
    val num: Int,
    var text: String,
)
