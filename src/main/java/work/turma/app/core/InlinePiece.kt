package work.turma.app.core

/** One piece of an inline-rendered message body: a run of styled [Span]s, or an embedded
 *  [Span.Image]. Splitting the span list this way lets pasted images be shown inline in
 *  the text flow. */
sealed interface InlinePiece {
    /** A run of styled (and/or newline) spans, rendered as one text flow. */
    data class Text(val spans: List<Span>) : InlinePiece
    /** A pasted image, rendered inline. */
    data class Image(val image: Span.Image) : InlinePiece
}
