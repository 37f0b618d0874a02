package work.turma.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import work.turma.app.core.CalMode
import work.turma.app.core.CalRange
import work.turma.app.core.bareKey
import work.turma.app.core.calNoticeText
import work.turma.app.core.calRangeLabel
import work.turma.app.core.calWeekdayLabel
import work.turma.app.model.CalendarHost
import work.turma.app.ui.theme.TurmaColors
import work.turma.app.vm.CalendarViewModel

/** The calendar's toolbar: today, a view back and on, the range (which opens the date picker), the
 *  layout's modes, the host settings, and the new-event action where the button has no room. In a
 *  narrow layout the shown days follow as a strip to pick from. */
@Composable
internal fun CalToolbar(
    weekly: Boolean, mode: CalMode, strip: List<LocalDate>, day: LocalDate, today: LocalDate, locale: Locale,
    onToday: () -> Unit, onStep: (Int) -> Unit, onPicker: () -> Unit, onMode: (CalMode) -> Unit, onDate: (LocalDate) -> Unit,
    hostOpen: Boolean, onHost: () -> Unit, onNew: (() -> Unit)?,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.Center) {
            GhostButton("Today", onToday, enabled = today !in strip)
            IconButton({ onStep(-1) }) { Icon(Icons.AutoMirrored.Outlined.KeyboardArrowLeft, "Previous") }
            IconButton({ onStep(1) }) { Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, "Next") }
            TextButton(onPicker) { Text(calRangeLabel(strip, locale)) }
            for (m in CalMode.entries) if (m.wide == weekly) FilterChip(m == mode, { onMode(m) }, label = { Text(m.label) })
            FilterChip(hostOpen, onHost, label = { Text("Hosts") })
            if (onNew != null) IconButton(onNew) { Icon(Icons.Outlined.Add, "New event") }
        }
        if (!weekly) Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            for (d in strip) FilterChip(d == day, { onDate(d) }, label = { Text("${calWeekdayLabel(d, true, locale)} ${d.dayOfMonth}") })
        }
    }
}

/** What the week cannot show as it should: each calendar host's sync trouble, the load's error,
 *  and a week the hub cut short. */
@Composable
internal fun CalNotices(range: CalRange, now: Long, zone: ZoneId, locale: Locale) {
    val lines = range.notices.map { calNoticeText(it, now, zone, locale) } + listOfNotNull(
        range.err.ifEmpty { null },
        if (range.truncated) "The hub sent only part of this week's events." else null,
    )
    for (l in lines) Text(l, style = MaterialTheme.typography.bodySmall, color = TurmaColors.waitingText,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp))
}

/** The calendar hosts of the shown weeks, each with the org its calendar counts for and whether its
 *  private events show; a change is saved through [cvm] and a failure stands under its host. */
@Composable
internal fun HostSettings(rows: Map<String, CalendarHost>, names: Map<String, String>, cvm: CalendarViewModel) {
    val busy by cvm.setBusy.collectAsState()
    val errors by cvm.setErr.collectAsState()
    Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
        SectionLabel("Calendar hosts")
        if (rows.isEmpty()) Text("No host syncs a calendar for these orgs.", style = MaterialTheme.typography.bodySmall)
        for ((key, h) in rows) {
            fun save(org: String, showPrivate: Boolean) =
                cvm.saveHost(key, buildJsonObject { put("org", org); put("showPrivate", showPrivate) })
            Text(h.device.ifEmpty { key.bareKey() }, style = MaterialTheme.typography.titleSmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                for ((org, name) in names) FilterChip(h.org == org, { save(org, h.showPrivate) }, label = { Text(name) }, enabled = key !in busy)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Show private events", Modifier.weight(1f))
                Switch(h.showPrivate, { save(h.org, it) }, Modifier.testTag("cal-private-$key"), enabled = key !in busy)
            }
            errors[key]?.let { Text(it, color = TurmaColors.criticalText, style = MaterialTheme.typography.bodySmall) }
        }
    }
}
