package work.turma.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** Runs the Terminal screen — a missing host/session argument is an empty string. */
@Composable
fun AnimatedContentScope.TerminalDestination(entry: NavBackStackEntry, nav: NavHostController) {
    // A missing argument becomes an empty string, so TerminalScreen always gets non-null host and
    // session.
    val host = entry.arguments?.getString("host") ?: ""
    val session = entry.arguments?.getString("session") ?: ""
    TerminalScreen(host, session, { nav.popBackStack() })
}
