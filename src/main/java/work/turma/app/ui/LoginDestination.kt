package work.turma.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** Login 화면 실행. 성공 시 login 을 백스택에서 제거하고 DASHBOARD 로 이동. */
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
