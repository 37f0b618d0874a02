package work.turma.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** Runs the Main (= Dashboard) tab container (nav bar) — wraps MainScaffold. Its content is FleetScreen. */
@Composable
fun AnimatedContentScope.MainDestination(
    entry: NavBackStackEntry,
    goTab: (TopDest) -> Unit,
    nav: NavHostController,
) {
    // DASHBOARD marks the current tab. FleetScreen gets the scaffold's modifier m and pushes chat
    // on top.
    MainScaffold(TopDest.DASHBOARD, goTab) { m ->
        FleetScreen({ h, s -> nav.navigate(Routes.chat(h, s)) }, m)
    }
}
