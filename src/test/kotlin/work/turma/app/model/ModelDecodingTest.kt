/*
 * Decodes hub answers through turmaJson to show that bad fields cost as little as possible: nulls
 * and missing keys take defaults, unknown keys are ignored, wrongly typed sections fall back to
 * empty or null, bad list and map elements are dropped one by one, and transcript blocks are
 * chosen by their "t" kind. FleetState is then built straight from a decoded answer.
 */
package work.turma.app.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Decoding of hub answers through [turmaJson] and the lenient serializers. */
class ModelDecodingTest {

    @Test
    fun agentsAnswerSurvivesMissingNullAndWrongTypedFields() {
        // Most sections of one answer carry a null, an unknown key or a value of the wrong type.
        val r = turmaJson.decodeFromString(
            AgentsResponse.serializer(),
            """{"now":5,"pushEnabled":null,"extra":{"x":1},
               "agents":[{"key":"h1","online":true,"lastSeen":null,"repoDeletes":"none",
                          "sessions":[{"id":"s1","status":"running","usage":null,"prNumber":null,
                                       "session":{"paneBusy":true,"tail":[]}}],
                          "repos":[{"name":"r","resumable":[{"transcriptId":"t1","cwd":"/w"}]}]},
                         {"key":"h2","repoDeletes":[{"repo":"x","status":"done"},7]}],
               "meetingProposals":{"a":[{"meetingId":"m1","calendarEvent":"bad"},{"startedAt":"soon"}],"b":5},
               "dailyBriefSchedules":{"a":{"enabled":true},"b":"oops"},
               "meetingFocus":[1,2],
               "holidayCatalog":{"pt":{"name":"Portugal"},"xx":{"holidays":"no"}}}""",
        )
        assertEquals(5L, r.now)
        // A null for a defaulted field takes the default.
        assertTrue(r.pushEnabled)
        // h2 sends only its key and repoDeletes, so everything else takes its default.
        val (h1, h2) = r.agents
        // A null lastSeen becomes 0.
        assertEquals(0L, h1.lastSeen)
        // A non-array repoDeletes means "not sent"; an array keeps its readable records.
        assertNull(h1.repoDeletes)
        // The number 7 among the records is dropped, leaving the one readable record.
        assertEquals(listOf("x"), h2.repoDeletes!!.map { it.repo })
        val s = h1.sessions.single()
        // Nullable fields sent as null stay null.
        assertEquals(Triple("s1", null, null), Triple(s.id, s.usage, s.prNumber))
        assertEquals(true, s.session?.paneBusy)
        assertEquals("/w", h1.repos.single().resumable.single().cwd)
        // An unreadable meeting or site costs itself only; a bad calendar event becomes null.
        assertEquals(setOf("a"), r.meetingProposals.keys)
        assertEquals(listOf("m1"), r.meetingProposals.getValue("a").map { it.meetingId })
        assertNull(r.meetingProposals.getValue("a").single().calendarEvent)
        assertEquals(setOf("a"), r.dailyBriefSchedules.keys)
        assertTrue(r.dailyBriefSchedules.getValue("a").enabled)
        // Numbers where objects are expected leave meetingFocus empty.
        assertTrue(r.meetingFocus.isEmpty())
        // The entry whose holidays field is text is dropped.
        assertEquals(setOf("pt"), r.holidayCatalog.keys)
        // The fleet state reads its sections from the answer.
        val st = FleetState(r, loading = false)
        assertEquals(listOf("h1", "h2"), st.agents.map { it.key })
        assertEquals(5L, st.now)
    }

    @Test
    fun calendarListsDropBadElementsAndScrubTextOnce() {
        val a = turmaJson.decodeFromString(
            CalendarAnswer.serializer(),
            """{"hosts":{"h":1},
               "events":[{"id":"e1","host":"h\u200b1","subject":"Stand\u200bup\u0007",
                          "attendees":[{"name":"Ann"},"bob"],"orgs":"acme","categories":["a",1]},
                         {"id":"e2","startMs":"later"}]}""",
        )
        // A number where a host object is expected leaves hosts empty.
        assertTrue(a.hosts.isEmpty())
        // e2 is dropped because its startMs is text.
        val e = a.events.single()
        // Text is cleaned, identifiers are kept as sent.
        assertEquals("Standup", e.subject)
        assertEquals("h\u200b1", e.host)
        // The bare string attendee is dropped, a text orgs becomes null, and only the string
        // category is kept.
        assertEquals(1, e.attendees.size)
        assertNull(e.orgs)
        assertEquals(listOf("a"), e.categories)
    }

    @Test
    fun transcriptBlocksDecodeByKindAndUnknownKindsFallThrough() {
        val f = turmaJson.decodeFromString(
            TailFrame.serializer(),
            """{"type":"tail","seed":true,"entries":[{"id":"u1","role":"assistant","blocks":[
                {"t":"text","text":"hi"},
                {"t":"thinking","text":"hm","truncated":true},
                {"t":"tool_use","id":"c1","name":"Bash","input":{"cmd":"ls"}},
                {"t":"tool_result","toolUseId":"c1","text":"ok","isError":true,"files":[{"name":"a.png","kind":"image"}]},
                {"t":"task_notification","summary":"done","status":"completed"},
                {"t":"command","name":"/model","args":"opus"},
                {"t":"command_output","text":"set"},
                {"t":"pr_link","url":"u","number":"12"},
                {"t":"hologram","depth":3}]}]}""",
        )
        // Each known kind gets its own block class; "hologram" falls through to UnknownBlock.
        val blocks = f.entries.single().blocks
        assertEquals(
            listOf(
                TextBlock::class, ThinkingBlock::class, ToolUseBlock::class, ToolResultBlock::class,
                TaskNotificationBlock::class, CommandBlock::class, CommandOutputBlock::class,
                PrLinkBlock::class, UnknownBlock::class,
            ),
            blocks.map { it::class },
        )
        assertTrue(f.seed)
        assertEquals("Bash", (blocks[2] as ToolUseBlock).name)
        val result = blocks[3] as ToolResultBlock
        assertEquals(listOf("a.png"), result.files.map { it.name })
        assertTrue(result.isError)
        // A quoted PR number is not a number.
        assertEquals(0, (blocks[7] as PrLinkBlock).prNumber)
        // A turn frame carries its status; its agents stay empty when left out.
        val turn = turmaJson.decodeFromString(TailFrame.serializer(), """{"type":"turn","text":"x","status":{"verb":null}}""")
        // A null verb becomes the empty string, and agents left out stay empty.
        assertEquals("", turn.status?.verb)
        assertTrue(turn.agents.isEmpty())
    }
}
