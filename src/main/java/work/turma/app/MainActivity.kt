package work.turma.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import work.turma.app.core.showAdminOnly
import work.turma.app.ui.AdminOnlyScreen
import work.turma.app.ui.ChatRoute
import work.turma.app.ui.LocalAccount
import work.turma.app.ui.LocalSignOut
import work.turma.app.ui.MainDestination
import work.turma.app.ui.Routes
import work.turma.app.ui.TopDest
import work.turma.app.ui.UsageScaffoldRoute
import work.turma.app.ui.theme.TurmaTheme

/** The one activity: the theme, the tabs and the screens pushed over them. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = (application as TurmaApplication).container
        setContent {
            TurmaTheme {
                val nav = rememberNavController()
                val me by container.account.me.collectAsStateWithLifecycle()
                // Two panes side by side from 600dp up.
                val wide = LocalConfiguration.current.screenWidthDp >= 600
                val goTab: (TopDest) -> Unit = { d ->
                    // Tabs replace each other above the dashboard, each keeping its own back stack. A
                    // tab whose screen is not in the graph yet is not gone to.
                    if (nav.graph.findNode(d.route) != null) nav.navigate(d.route) {
                        popUpTo(TopDest.DASHBOARD.route) { saveState = true }
                        launchSingleTop = true
                        restoreState = true
                    }
                }
                val fleet by container.fleet.state.collectAsStateWithLifecycle()
                CompositionLocalProvider(LocalAccount provides me) {
                    // An administrator without a workspace sees why its fleet is empty, instead of the tabs.
                    if (showAdminOnly(me, fleet.loading, fleet.agents.size)) {
                        AdminOnlyScreen(me, LocalSignOut.current)
                    } else {
                        NavHost(nav, startDestination = TopDest.DASHBOARD.route) {
                            composable(TopDest.DASHBOARD.route) { MainDestination(it, goTab, nav) }
                            composable(Routes.CHAT) { ChatRoute(nav, it) }
                            composable(TopDest.USAGE.route) { UsageScaffoldRoute(goTab)(this, it) }
                        }
                    }
                }
            }
        }
    }
}
