/*
 * Renders a full-screen, vertically centred notice for an admin account that has no workspace,
 * built from one Material3 surface holding a single column. The caller supplies the signed-in
 * profile, which may be null, and a sign-out callback, and the screen keeps no state of its own.
 * Sign-out is handed straight to onSignOut, and Help passes the composition's URI handler to
 * openHelp.
 */
package work.turma.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import work.turma.app.core.meLabel
import work.turma.app.model.Me

/**
 * Shown instead of the workspace when the signed-in account is an admin with
 * no workspace of its own. Offers sign-out and help.
 */
@Composable
fun AdminOnlyScreen(me: Me?, onSignOut: () -> Unit) {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // safeDrawingPadding is applied before the 24dp padding, so the content first clears
        // system bars and cutouts and then gets its margin; spacedBy with CenterVertically keeps
        // 16dp gaps and centres the whole group.
        Column(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "Administrator account",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
            )
            val who = meLabel(me)
            // When meLabel returns an empty string, the identity line is left out rather than
            // shown as a blank row.
            if (who.isNotEmpty()) {
                Text(
                    who,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Text(
                "This account is an administrator without a workspace of its own, so " +
                    "there are no hosts, sessions or tickets to show. Sign in with a user " +
                    "account to work in a workspace.",
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center,
            )
            Text(
                "User and group administration is in the web dashboard.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            Button(onSignOut) { Text("Sign out") }
            // The handler is read here, in composable scope, because a CompositionLocal cannot be
            // read inside the onClick lambda.
            val uri = LocalUriHandler.current
            TextButton({ openHelp(uri) }) { Text("Help") }
        }
    }
}
