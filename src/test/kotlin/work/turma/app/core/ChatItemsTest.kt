/*
 * Checks how chatItems turns transcript entries into display items at each Verbosity: tool results
 * join the tool_use with the same id, command output joins its command, thinking blocks are
 * folded, shown or dropped, and unknown block kinds are skipped.
 */
package work.turma.app.core

import kotlinx.serialization.builtins.ListSerializer
import org.junit.Assert.assertEquals
import org.junit.Test
import work.turma.app.model.TailEntry
import work.turma.app.model.turmaJson

class ChatItemsTest {
    /**
     * One assistant and one user entry, including a result whose call id appears nowhere and a
     * block of an unknown kind.
     */
    private val entries = turmaJson.decodeFromString(ListSerializer(TailEntry.serializer()), """[
      {"id": "a", "role": "assistant", "blocks": [{"t": "thinking", "text": "one"}, {"t": "thinking", "text": "two"},
        {"t": "tool_use", "id": "t1", "name": "Read", "input": {"path": "x"}}, {"t": "command", "name": "model", "args": "opus"}]},
      {"id": "b", "role": "user", "blocks": [{"t": "command_output", "text": "set", "isError": true},
        {"t": "tool_result", "toolUseId": "t1", "text": "42", "truncated": true}, {"t": "tool_result", "toolUseId": "zz", "text": "stray"},
        {"t": "hologram"}, {"t": "thinking", "text": "three"}]}
    ]""")

    @Test
    fun resultsJoinTheirCallsAndThoughtsFollowTheVerbosity() {
        val fold = chatItems(entries, Verbosity.FOLD)
        assertEquals(listOf("one", "two"), (fold[0] as ChatItem.FoldedThoughts).thoughts.map { it.text })
        // The call takes its result's text and truncated flag, keeps the calling entry's id "a",
        // and has its input written as compact JSON.
        assertEquals(ChatItem.Tool("a", "Read", """{"path":"x"}""", "42", false, clipped = true), fold[1])
        // The command output joins the command from the previous entry and keeps its error flag.
        assertEquals(ChatItem.Command("a", "model", "opus", "set", isError = true), fold[2])
        // A result without its call stands alone; an unknown block is left out.
        assertEquals(ChatItem.Tool("b", "", "", "stray", false), fold[3])
        // The lone thinking block in the second entry folds on its own, with a count of 1.
        assertEquals(1, (fold[4] as ChatItem.FoldedThoughts).count)
        assertEquals(5, fold.size)
        // With OFF every thought is dropped, leaving the tool, the command and the stray result.
        assertEquals(3, chatItems(entries, Verbosity.OFF).size)
        assertEquals(listOf("one", "two", "three"), chatItems(entries, Verbosity.SHOW).filterIsInstance<ChatItem.Thinking>().map { it.text })
    }
}
