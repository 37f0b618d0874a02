package work.turma.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import work.turma.app.R

/**
 * Top-of-screen header: title on the left, then the new-ticket action, the
 * organization filter, optional custom [actions] and an overflow menu holding
 * the screen's [menuItems] followed by "Sign out".
 */
@Composable
internal fun ScreenHeader(
  title: String,
  menuItems: @Composable (onDismiss: () -> Unit) -> Unit = {},
  actions: @Composable () -> Unit = {},
) {
  val signOut = LocalSignOut.current
  val uriHandler = LocalUriHandler.current
  // Plain remember, not rememberSaveable, so the menu is closed again after a configuration
  // change.
  var menuOpen by remember { mutableStateOf(false) }
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(start = 16.dp, end = 4.dp, top = 2.dp, bottom = 4.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      text = title,
      modifier = Modifier.padding(end = 8.dp),
      style = MaterialTheme.typography.headlineSmall,
      fontWeight = FontWeight.SemiBold,
    )
    // The title is unweighted, so it is measured first; this weighted spacer then takes the
    // leftover width and pushes the actions to the end.
    Spacer(Modifier.weight(1f))
    // Drop the minimum interactive size so all trailing actions fit in the row.
    CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
      Row(
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        NewTicketAction()
        // Weight with fill = false lets the chip shrink when the row has little free space.
        OrgFilterAction(Modifier.weight(1f, fill = false))
        // Inline content between the filter and the overflow menu.
        actions()
        // Overflow menu.
        Box(contentAlignment = Alignment.TopStart) {
          HeaderIconButton({ menuOpen = true }) {
            Icon(Lucide.MoreVertical, contentDescription = null)
          }
          // The menu anchors to the enclosing Box, so it opens at the overflow button's position.
          DropdownMenu(
            expanded = menuOpen,
            onDismissRequest = { menuOpen = false },
          ) {
            // Screen-specific entries before the generic ones.
            menuItems { menuOpen = false }
            // Compared by reference, so only the exact NoHeaderMenuItems instance suppresses the
            // divider; any other lambda, even an empty one, gets a divider above "Sign out".
            if (menuItems !== NoHeaderMenuItems) {
              HorizontalDivider()
            }
            // The menu is closed before signOut() runs, so it does not stay open if the header
            // remains on screen.
            DropdownMenuItem(
              leadingIcon = {
                Icon(Lucide.LogOut, contentDescription = null)
              },
              text = { Text(stringResource(R.string.fleet_menu_sign_out)) },
              onClick = {
                menuOpen = false
                signOut()
              },
            )
          }
        }
      }
    }
  }
}
