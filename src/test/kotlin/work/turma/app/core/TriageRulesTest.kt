/*
 * Tests the meetings tab's triage list, where triageBuckets groups entries by time relative to now
 * in a given zone, and classifyCreateMeta, which turns the create form's metadata answer into
 * pending, an error, issue types or projects.
 */
package work.turma.app.core

import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Test
import work.turma.app.model.CreateMetaEnvelope
import work.turma.app.model.CreateType

/** The meetings tab's bucketed triage list and the create form's metadata answer. */
class TriageRulesTest {
    @Test
    fun bucketsComeInDeclarationOrderUpcomingNearestFirst() {
        val day = 86_400_000L
        // Noon of day 100 in UTC, so yesterday and the week bucket each have a clear margin.
        val now = 100 * day + 12 * 3_600_000L
        // Offsets from now: 30 days back, 2 days ahead, 1 day back, now, 1 day ahead, 3 days back.
        val at = listOf(now - 30 * day, now + 2 * day, now - day, now, now + day, now - 3 * day)
        val entries = at.mapIndexed { i, t -> TriageEntry(key = "e$i", siteKey = "acme", at = t) }
        val buckets = triageBuckets(entries, TriageFilter.ALL, "", now, ZoneOffset.UTC)
        assertEquals(listOf(TriageBucket.UPCOMING, TriageBucket.TODAY, TriageBucket.YESTERDAY, TriageBucket.WEEK, TriageBucket.EARLIER),
            buckets.map { it.first })
        // Upcoming entries run nearest first: e4 at one day ahead before e1 at two.
        assertEquals(listOf("e4", "e1"), buckets.first().second.map { it.key })
    }

    @Test
    fun createMetaAnswerIsPendingErrorTypesOrProjects() {
        assertEquals(CreateMetaFetch.Error("the hub answered HTTP 502"), classifyCreateMeta(502, null, false))
        // A non-2xx status or a 200 with no body is an error that quotes the status.
        assertEquals(CreateMetaFetch.Error("the hub answered HTTP 200 with no body"), classifyCreateMeta(200, null, false))
        assertEquals(CreateMetaFetch.Pending, classifyCreateMeta(202, CreateMetaEnvelope(pending = true), true))
        assertEquals(CreateMetaFetch.Error("no Jira token"), classifyCreateMeta(200, CreateMetaEnvelope(error = "no Jira token"), false))
        val body = CreateMetaEnvelope(labels = listOf("l"), source = "jira", types = listOf(CreateType()))
        // When types are asked for, the body's types come back; otherwise the projects, labels and
        // source.
        assertEquals(CreateMetaFetch.Types(body.types), classifyCreateMeta(200, body, true))
        assertEquals(CreateMetaFetch.Projects(emptyList(), listOf("l"), "jira"), classifyCreateMeta(200, body, false))
    }
}
