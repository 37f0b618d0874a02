package work.turma.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import work.turma.app.core.meLabel

/**
 * The overflow menu dropdown content. The caller supplies its own entry list
 * via [menuItems] (receiving a `close` lambda that also collapses the menu);
 * this adds the "signed in as <user>", Help, website and Sign-out rows.
 */
@Composable
internal fun ColumnScope.ScreenHeaderMenuContent(
    menuItems: @Composable (close: () -> Unit) -> Unit,
    uriHandler: UriHandler,
    signOut: () -> Unit,
    menuOpen: MutableState<Boolean>,
) {
    // Remembered with no key, so this lambda keeps writing the MutableState from the first
    // composition. The caller's entries get it through menuItems, so picking one collapses the
    // menu.
    val close = remember { { menuOpen.value = false } }
    menuItems(close)
    // The account we're signed in as, shown as a disabled row.
    meLabel(LocalAccount.current).takeIf { it.isNotEmpty() }?.let { me ->
        DropdownMenuItem(
            text = {
                Text(
                    me,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            },
            onClick = {},
            enabled = false,
        )
    }
    // Keyed on uriHandler so a new handler rebuilds the lambda. The menu closes before help opens.
    val onHelp: () -> Unit =
        remember(uriHandler) { { menuOpen.value = false; openHelp(uriHandler) } }
    DropdownMenuItem(text = { Text("Help") }, onClick = onHelp)
    // Open the website. `openUri` throws when nothing can handle the link;
    // runCatching keeps that from escaping the click handler.
    val handler = LocalUriHandler.current
    // This uses LocalUriHandler.current, not the uriHandler parameter, and is rebuilt when that
    // local changes.
    val openSite: () -> Unit =
        remember(handler) {
            {
                // The menu closes before the open attempt, so it collapses even when no app takes
                // the link.
                menuOpen.value = false
                runCatching { handler.openUri("https://product.example/?home=1") }
            }
        }
    DropdownMenuItem(text = { Text("Open website") }, onClick = openSite)
    // Keyed on signOut so a replaced callback is picked up. The menu closes before signing out.
    val onSignOut =
        remember(signOut) { { menuOpen.value = false; signOut() } }
    DropdownMenuItem(text = { Text("Sign out") }, onClick = onSignOut)
}
