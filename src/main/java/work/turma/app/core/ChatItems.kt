package work.turma.app.core

import work.turma.app.model.CommandBlock
import work.turma.app.model.CommandOutputBlock
import work.turma.app.model.PrLinkBlock
import work.turma.app.model.TailEntry
import work.turma.app.model.TaskNotificationBlock
import work.turma.app.model.TextBlock
import work.turma.app.model.ThinkingBlock
import work.turma.app.model.ToolResultBlock
import work.turma.app.model.ToolUseBlock

/**
 * The transcript [entries] as chat items, in order. A tool result joins the call it answers and a
 * command output the command before it; one without its call stands as a tool of its own. Thoughts
 * follow [verbosity]: dropped (OFF), each consecutive run folded into one item (FOLD), or shown.
 * Blocks of kinds this app does not know are left out.
 */
fun chatItems(entries: List<TailEntry>, verbosity: Verbosity): List<ChatItem> {
    val out = mutableListOf<ChatItem>()
    val calls = HashMap<String, Int>()
    for (e in entries) for (b in e.blocks) {
        when (b) {
            is TextBlock -> out += ChatItem.Bubble(e.id, e.role, b.text, b.truncated, e.origin.ifEmpty { "operator" })
            is ThinkingBlock -> when (verbosity) {
                Verbosity.OFF -> {}
                Verbosity.SHOW -> out += ChatItem.Thinking(e.id, b.text, b.truncated)
                Verbosity.FOLD -> {
                    val thought = FoldedThought(e.id, b.text)
                    val last = out.lastOrNull()
                    if (last is ChatItem.FoldedThoughts) out[out.lastIndex] = last.copy(thoughts = last.thoughts + thought)
                    else out += ChatItem.FoldedThoughts(e.id, listOf(thought))
                }
            }
            is ToolUseBlock -> {
                if (b.id.isNotEmpty()) calls[b.id] = out.size
                out += ChatItem.Tool(e.id, b.name, b.input?.toString().orEmpty(), "", false, b.truncated)
            }
            is ToolResultBlock -> {
                val at = calls.remove(b.toolUseId)
                val call = at?.let { out[it] as ChatItem.Tool } ?: ChatItem.Tool(e.id, "", "", "", false)
                val done = call.copy(result = b.text, isError = b.isError, clipped = call.clipped || b.truncated,
                    files = b.files, caption = b.caption)
                if (at != null) out[at] = done else out += done
            }
            is CommandBlock -> out += ChatItem.Command(e.id, b.name, b.args, argsClipped = b.truncated)
            is CommandOutputBlock -> {
                val last = out.lastOrNull()
                if (last is ChatItem.Command && last.result == null) {
                    out[out.lastIndex] = last.copy(result = b.text, isError = b.isError, resultClipped = b.truncated)
                } else out += ChatItem.Command(e.id, "", "", b.text, b.isError, resultClipped = b.truncated)
            }
            is TaskNotificationBlock -> out += ChatItem.TaskNote(e.id, b.summary, b.status, b.result, b.truncated)
            is PrLinkBlock -> out += ChatItem.PrMark(e.id, b.url, b.prNumber, b.repo)
            else -> {}
        }
    }
    return out
}
