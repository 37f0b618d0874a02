/*
 * Covers the calendar editor's helpers: checking email addresses and join links, the errors a
 * draft reports, writing attendees into the text field and parsing them back, the invitation
 * summary line, reading zone ids, and the partial payload of a scoped save. Drafts start from
 * calNewEventDraft and are varied with copy, so each test begins from a fresh event in one fixed
 * region zone.
 */
package work.turma.app.core

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import work.turma.app.model.CalendarAttendee
import work.turma.app.model.CalendarEvent

/** The editor's checks and the attendee field: addresses, join links, quoting, zones, invitations and scoped saves. */
class CalendarRulesTest {
    /**
     * A region zone; calZoneOrNull accepts ids like this and refuses bare offsets.
     */
    private val lisbon = ZoneId.of("Europe/Lisbon")

    @Test
    fun emailsAndJoinLinksPassOnlyWhenWellFormed() {
        // Surrounding spaces, mixed case, a plus tag and an apostrophe in the local part all pass.
        listOf("rui@acme.example", " Ana.Prado+cal@Mail.ACME.pt ", "o'neil@x-y.io").forEach { assertTrue(it, calEmailOk(it)) }
        // Fails: a domain with no dot, a space, an empty local part, two dots in a row, a label
        // that starts with a hyphen, and a stray closing bracket.
        listOf("rui@acme", "rui acme@x.pt", "@x.pt", "a..b@x.pt", "rui@-x.pt", "rui@acme.example>").forEach { assertFalse(it, calEmailOk(it)) }
        assertTrue(calJoinUrlOk("https://meet.example/j/4411?pwd=a1"))
        assertTrue(calJoinUrlOk("HTTPS://Meet.example"))
        // Only https passes, in any letter case; plain http, a space, a double quote, an empty
        // host and a non-web scheme all fail.
        listOf("http://meet.example/j", "https://meet example/j", "https://meet.example/\"x", "https:///j", "javascript:alert(1)")
            .forEach { assertFalse(it, calJoinUrlOk(it)) }
        val draft = calNewEventDraft(LocalDate.of(2026, 12, 16), LocalTime.of(10, 0), lisbon, setOf("acme"))
            .copy(subject = "Sync", required = "Rui <rui@acme>", online = true, joinUrl = "http://meet.example")
        // The address inside the angle brackets is the part checked, and the errors arrive as full
        // sentences in field order: attendees before the join link.
        assertEquals(listOf("rui@acme is not an email address.", "The join link must be an https:// link with no spaces or quotes."), calDraftErrors(draft))
    }

    @Test
    fun attendeesReadBackAsTheyWereWithNamesQuotedWhereTheFieldNeedsIt() {
        val people = listOf(
            CalendarAttendee("Costa, Rui", "rui@acme.example", "required"),
            CalendarAttendee("Lia Sousa", "lia@acme.example", "required"),
            CalendarAttendee("", "odd;box@acme.example", "required"),
            CalendarAttendee("Ana \"AP\" Prado", "", "required"),
        )
        val ev = CalendarEvent(id = "e", subject = "Sync", start = "2026-12-16T10:00:00Z", end = "2026-12-16T10:30:00Z", attendees = people)
        val field = ev.calDraftOf(lisbon).required
        // A name with a comma or quotes is wrapped in double quotes with its inner quotes
        // backslash-escaped, a plain name is not quoted, an empty name leaves only the bracketed
        // address, and an empty address leaves only the name.
        assertEquals("\"Costa, Rui\" <rui@acme.example>, Lia Sousa <lia@acme.example>, <odd;box@acme.example>, \"Ana \\\"AP\\\" Prado\"", field)
        // Parsing the field gives back the same four people, so the quoting loses nothing,
        // including the semicolon inside an address.
        assertEquals(people.map { TurmaAttendee(it.name, it.email, "required") }, calParseAttendees(field, "required"))
    }

    @Test
    fun invitationTextIsSeparatedAndOnlyRegionZonesCount() {
        val ev = CalendarEvent(org = "acme", sendInvites = true, responseRequested = false,
            attendees = listOf(CalendarAttendee(response = "accepted"), CalendarAttendee(response = "declined"), CalendarAttendee(response = "accepted")))
        // The line joins the org passed through the given capitalizer, the response setting, and
        // tallies of replies with accepted counted before declined.
        assertEquals("Sent from Acme's Outlook · no responses requested · 2 accepted, 1 declined", ev.calInvitesText { it.replaceFirstChar(Char::uppercase) })
        // The letter Z, fixed offsets and an empty string give null.
        listOf("Z", "z", "UTC+01:00", "+02:00", "").forEach { assertNull(it, calZoneOrNull(it)) }
        // Ids are trimmed before lookup.
        assertEquals(lisbon, calZoneOrNull(" Europe/Lisbon "))
        assertEquals("UTC", calZoneOrNull("UTC")?.id)
    }

    @Test
    fun aScopedSaveSendsOnlyWhatChangedWithItsVersionAndScope() {
        val base = calNewEventDraft(LocalDate.of(2026, 12, 16), LocalTime.of(9, 30), lisbon, setOf("acme"))
            .copy(id = "tev-1:2026-12-16T09:30:00Z", version = 4, subject = "Standup", scope = "occurrence")
        // An unchanged draft gives null, so there is nothing to send.
        assertNull(calScopedPayload(base, base))
        val renamed = calScopedPayload(base, base.copy(subject = "Standup, moved"))!!
        // Only the changed field goes out, always joined by the version and the scope of the edit.
        assertEquals(setOf("subject", "version", "scope"), renamed.keys)
        assertEquals(JsonPrimitive(4), renamed["version"])
        val later = calScopedPayload(base, calSetEnd(base, base.endDate, LocalTime.of(10, 15)))!!
        // Changing the end sends start and end together; in this zone in December 10:15 local is
        // 10:15Z.
        assertEquals(setOf("start", "end", "version", "scope"), later.keys)
        assertEquals(JsonPrimitive("2026-12-16T10:15:00Z"), later["end"])
    }
}
