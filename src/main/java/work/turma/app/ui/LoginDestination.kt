package work.turma.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** Runs the Login screen. On success it removes login from the back stack and goes to DASHBOARD. */
@Composable
fun AnimatedContentScope.LoginDestination(entry: NavBackStackEntry, nav: NavHostController) {
    LoginScreen({
        nav.navigate(TopDest.DASHBOARD.route) {
            // inclusive = true also removes the login entry, so Back from the dashboard never
            // returns to login.
            popUpTo("login") { inclusive = true }
        }
    })
}
