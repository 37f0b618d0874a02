package work.turma.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.SleepingSectionItem(sleeping: List<RankedSession>) {
    // The count is the list size, so four sessions give "Sleeping (4)". The padding matches the
    // other section headers.
    SectionLabel(
        "Sleeping (${sleeping.size})",
        modifier = Modifier.padding(top = 6.dp, bottom = 2.dp),
    )
}
