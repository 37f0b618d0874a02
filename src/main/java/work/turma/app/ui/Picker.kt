/*
 * Shows a tappable label that opens a dropdown of choices and reports the picked value. Each
 * option pairs a value with its text: the menu shows the text, and onPick receives the value.
 * Picker keeps only whether its menu is open. The caller owns the selection and must pass a new
 * label itself, or the label stays the same after a pick.
 */
package work.turma.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Clickable label that opens a dropdown of (value, text) options. */
@Composable
fun Picker(
    label: String,
    options: List<Pair<String, String>>,
    onPick: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Each Picker keeps its own open state, remembered across recompositions.
    var open by remember { mutableStateOf(false) }
    // The Box anchors the dropdown to the label's position.
    Box {
        Text(
            "$label ▾",
            modifier = modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable(enabled = enabled) { open = true }
                .padding(horizontal = 6.dp, vertical = 4.dp),
            color = if (enabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The menu closes before onPick runs, and also on an outside tap.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // With an empty options list the menu still opens, but it has no items.
            options.forEach { (value, text) ->
                DropdownMenuItem(
                    text = { Text(text) },
                    onClick = {
                        open = false
                        onPick(value)
                    },
                )
            }
        }
    }
}
