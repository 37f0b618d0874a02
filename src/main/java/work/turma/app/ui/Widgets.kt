package work.turma.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.OctagonX
import com.composables.icons.lucide.SquareTerminal
import work.turma.app.core.LiveState
import work.turma.app.model.PrInfo
import work.turma.app.ui.theme.TurmaColors

/** The app's card: a rounded surface, outlined in [color] (an org tint) when one is given. */
@Composable
fun TurmaCard(modifier: Modifier = Modifier, color: Color? = null, content: @Composable () -> Unit) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surfaceContainer,
        border = BorderStroke(1.dp, color ?: MaterialTheme.colorScheme.outlineVariant),
        content = content,
    )
}

/** A small rounded label; [color] tints text and background, null draws it muted. */
@Composable
fun Pill(text: String, color: Color? = null) {
    val c = color ?: MaterialTheme.colorScheme.onSurfaceVariant
    Text(
        text,
        modifier = Modifier.background(c.copy(alpha = 0.14f), RoundedCornerShape(50))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = c,
        style = MaterialTheme.typography.labelSmall,
        maxLines = 1,
    )
}

/** Secondary action: an outlined, compact button. */
@Composable
fun GhostButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    OutlinedButton(onClick, modifier, enabled = enabled, contentPadding = PaddingValues(horizontal = 10.dp, vertical = 2.dp)) {
        Text(label, style = MaterialTheme.typography.labelMedium, maxLines = 1)
    }
}

/** Main action: a filled, compact button. */
@Composable
fun PrimaryButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    Button(onClick, modifier, enabled = enabled, contentPadding = PaddingValues(horizontal = 12.dp, vertical = 2.dp)) {
        Text(label, style = MaterialTheme.typography.labelMedium, maxLines = 1)
    }
}

/** Upper-case muted caption over a group of items. */
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text.uppercase(),
        modifier = modifier,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.SemiBold,
    )
}

/** A coloured dot for a session's live state. */
@Composable
fun StateDot(state: LiveState) {
    val c = when (state) {
        LiveState.WORKING -> TurmaColors.good
        LiveState.WAITING -> TurmaColors.waiting
        LiveState.HOLDING -> TurmaColors.warning
        LiveState.IDLE -> MaterialTheme.colorScheme.primary
        LiveState.STOPPED -> MaterialTheme.colorScheme.outlineVariant
    }
    Box(Modifier.size(10.dp).background(c, CircleShape))
}

/** The "more actions" glyph of a card. */
@Composable
fun IconActions() {
    Icon(Icons.Filled.MoreVert, contentDescription = "Actions")
}

/** A yes/no dialog; dismissing it (or "Cancel") calls [onDismiss]. */
@Composable
fun ConfirmDialog(title: String, message: String, confirmLabel: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = { TextButton(onConfirm) { Text(confirmLabel) } },
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
    )
}

/** A pull request as a pill ("#12 merged"), opening the PR when tapped. */
@Composable
fun PrBadge(pr: PrInfo) {
    val uri = LocalUriHandler.current
    Box(Modifier.clickable(enabled = pr.url.isNotBlank()) { runCatching { uri.openUri(pr.url) } }) {
        Pill(
            "#${pr.number}" + pr.state.takeIf { it.isNotBlank() }?.let { " $it" }.orEmpty(),
            color = when (pr.state) {
                "open" -> TurmaColors.good
                "merged" -> MaterialTheme.colorScheme.primary
                else -> null
            },
        )
    }
}

/** A short toast. */
fun toast(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}

/** A compact icon button of the screen header. */
@Composable
fun HeaderIconButton(onClick: () -> Unit, enabled: Boolean = true, content: @Composable () -> Unit) {
    IconButton(onClick, Modifier.size(36.dp), enabled = enabled, content = content)
}

/** Top-bar "kill this session" button. */
@Composable
fun KillAction(onClick: () -> Unit) {
    IconButton(onClick) { Icon(Lucide.OctagonX, contentDescription = "Kill session", tint = TurmaColors.critical) }
}

/** The terminal glyph of the chat top bar. */
@Composable
fun TermSymbolIcon() {
    Icon(Lucide.SquareTerminal, contentDescription = "Terminal")
}

/**
 * Runs [content] in the composition of [composer], for code that holds the composer itself (a
 * composable's restart lambda): a composable lambda is called so once compiled, with the composer
 * and the [changed] flags.
 */
internal fun composeWith(composer: Composer?, changed: Int?, content: @Composable () -> Unit) {
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit)(requireNotNull(composer), changed ?: 0)
}
