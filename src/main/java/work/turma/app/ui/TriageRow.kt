package work.turma.app.ui

import androidx.compose.runtime.Composer
import java.time.ZoneId
import java.util.Locale
import work.turma.app.core.TriageEntry

/** One triage row as a composable body; it draws [triageRow] with these arguments. */
class TriageRow(
    val entry: TriageEntry,
    val nowMs: Long,
    val zone: ZoneId,
    val locale: Locale,
    val showTime: Boolean,
    val compact: Boolean,
    val onOpen: () -> Unit,
    val changed: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * showTime and compact are both Boolean, and changed and p2 are Int. Swapping either
     * pair compiles without error.
     */
    override fun invoke(p1: Composer, p2: Int) = triageRow(entry, nowMs, zone, locale, showTime, compact, onOpen, changed, p1, p2)
}
