/*
 * Wires SessionsRoute into navigation, passing wide and the tab switcher through unchanged.
 */
package work.turma.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** Runs the Sessions screen — hands wide to SessionsRoute + Terminal/Trajectory navigation. */
@Composable
fun AnimatedContentScope.SessionsDestination(
    entry: NavBackStackEntry,
    wide: Boolean,
    goTab: (TopDest) -> Unit,
    nav: NavHostController,
) {
    // Each callback pushes a route built from the host and a session or tid, so back returns here.
    SessionsRoute(
        wide,
        goTab,
        { h, s -> nav.navigate(Routes.terminal(h, s)) },
        { h, tid -> nav.navigate(Routes.trajectory(h, tid)) },
    )
}
