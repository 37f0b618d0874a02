package work.turma.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** Main(=Dashboard) 탭 컨테이너(네비바) 실행 — MainScaffold 래핑. 내부 콘텐츠는 FleetScreen. */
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
