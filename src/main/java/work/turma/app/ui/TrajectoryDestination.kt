/*
 * Reads host and tid from the entry and shows TrajectoryScreen, whose back action pops this entry.
 */
package work.turma.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** Runs the Trajectory screen. */
@Composable
fun AnimatedContentScope.TrajectoryDestination(entry: NavBackStackEntry, nav: NavHostController) {
    // Missing arguments fall back to empty strings, never null.
    val host = entry.arguments?.getString("host") ?: ""
    val tid = entry.arguments?.getString("tid") ?: ""
    TrajectoryScreen(host, tid, { nav.popBackStack() })
}
