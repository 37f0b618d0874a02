package work.turma.app.core

// Inline spans inside a rendered paragraph or list item.
sealed interface Span {
    /**
     * Each leaf span carries its own raw text or URL; only Styled nests children.
     */
    data class Text(val text: String) : Span
    data class Code(val text: String) : Span
    data class Image(val alt: String, val url: String) : Span
    data class Link(val label: String, val url: String) : Span
    /**
     * Style flags are independent, so bold, italic and strike can all apply together.
     */
    data class Styled(
        val spans: List<Span>, val bold: Boolean = false,
        val italic: Boolean = false, val strike: Boolean = false,
    ) : Span
}
