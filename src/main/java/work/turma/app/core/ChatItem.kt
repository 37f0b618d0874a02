package work.turma.app.core

import work.turma.app.model.SendFile

/**
 * One item in the transcript.
 *
 * Each item carries an [entryKey] identifying the transcript entry it came from.
 */
sealed interface ChatItem {
    // Identity of the transcript entry this item was built from.
    val entryKey: String

    /** text = full body (or capped slice); clipped = body was capped.
     *  origin defaults to "operator". */
    data class Bubble(override val entryKey: String, val role: String, val text: String, val clipped: Boolean = false, val origin: String = "operator") : ChatItem
    /**
     * Being a data class, equality covers every field, including the files list compared element
     * by element, so two Tool items with the same entryKey but different attachments are unequal.
     * The files and caption defaults let callers omit attachments.
     */
    data class Tool(override val entryKey: String, val name: String, val input: String, val result: String, val isError: Boolean, val clipped: Boolean = false, /** files attached to the tool's result. Empty if none. */
                     val files: List<SendFile> = emptyList(),
                     /** caption text; empty if none. */
                     val caption: String = "") : ChatItem
    /** reasoning bubble — separate from the response bubble */
    data class Thinking(override val entryKey: String, val text: String, val clipped: Boolean = false) : ChatItem
    /** a command with its args and an optional result. */
    data class Command(override val entryKey: String, val name: String, val args: String,
                       val result: String? = null, val isError: Boolean = false,
                       val argsClipped: Boolean = false, val resultClipped: Boolean = false) : ChatItem
    /** system line with a summary, status and result. */
    data class TaskNote(override val entryKey: String, val summary: String, val status: String, val result: String, val clipped: Boolean = false) : ChatItem
    /** a pull request mark: its url, number and repo. */
    data class PrMark(override val entryKey: String, val url: String, val number: Int, val repo: String) : ChatItem
    /** a run of consecutive thoughts folded into one item; [count] is the
     *  number of steps. */
    data class FoldedThoughts(override val entryKey: String, val thoughts: List<FoldedThought>) : ChatItem {
        /**
         * A computed getter rather than a constructor property, so it stays out of equals, copy
         * and toString and always matches thoughts.size; three thoughts give a count of 3.
         */
        val count get() = thoughts.size
    }
}
