/*
 * Reads the host and session arguments from the back-stack entry and passes ChatScreen remembered
 * callbacks that pop back or push the terminal and trajectory routes for that host.
 */
package work.turma.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** The chat destination: the route's host and session, and the screens the chat leads to. */
@Composable
internal fun ChatRoute(nav: NavHostController, entry: NavBackStackEntry) {
  // A missing argument becomes an empty string rather than null.
  val host = entry.arguments?.getString("host") ?: ""
  val session = entry.arguments?.getString("session") ?: ""
  val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
  // Keyed on host and session so the lambda is rebuilt when either changes.
  val onTerminal: () -> Unit = remember(nav, host, session) { { nav.navigate(Routes.terminal(host, session)) } }

  val onTrajectory: (String) -> Unit = remember(nav, host) { { tid -> nav.navigate(Routes.trajectory(host, tid)) } }
  ChatScreen(host, session, onBack, onTerminal, onTrajectory)
}
