package work.turma.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.launch
import work.turma.app.core.showAdminOnly
import work.turma.app.net.OidcSignIn
import work.turma.app.ui.AdminOnlyScreen
import work.turma.app.ui.BoardScaffoldRoute
import work.turma.app.ui.ChatRoute
import work.turma.app.ui.EndedSessionDestination
import work.turma.app.ui.LocalAccount
import work.turma.app.ui.LocalSignOut
import work.turma.app.ui.LoginDestination
import work.turma.app.ui.MainDestination
import work.turma.app.ui.MeetingsScaffoldRoute
import work.turma.app.ui.Routes
import work.turma.app.ui.SessionsDestination
import work.turma.app.ui.SignOutAction
import work.turma.app.ui.TerminalDestination
import work.turma.app.ui.TopDest
import work.turma.app.ui.TrajectoryDestination
import work.turma.app.ui.UnregisterPushAction
import work.turma.app.ui.UsageScaffoldRoute
import work.turma.app.ui.toast
import work.turma.app.ui.theme.TurmaTheme

/** The one activity: the theme, the tabs and the screens pushed over them. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = (application as TurmaApplication).container
        completeOidc(intent)
        setContent {
            TurmaTheme {
                val nav = rememberNavController()
                // Push is unregistered while the session still stands; then the session ends and login shows.
                val signOut: () -> Unit = {
                    lifecycleScope.launch {
                        UnregisterPushAction(this@MainActivity, container)()
                        SignOutAction(container)()
                        nav.navigate("login") { popUpTo(nav.graph.id) { inclusive = true } }
                    }
                }
                val start = remember { if (container.config.current.configured) TopDest.DASHBOARD.route else "login" }
                val me by container.account.me.collectAsStateWithLifecycle()
                // Two panes side by side from 600dp up.
                val wide = LocalConfiguration.current.screenWidthDp >= 600
                // The org whose daily brief the Meetings tab is to open, if any.
                val briefOpenSite = remember { mutableStateOf<String?>(null) }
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
                CompositionLocalProvider(LocalAccount provides me, LocalSignOut provides signOut) {
                    // An administrator without a workspace sees why its fleet is empty, instead of the tabs.
                    if (showAdminOnly(me, fleet.loading, fleet.agents.size)) {
                        AdminOnlyScreen(me, LocalSignOut.current)
                    } else {
                        NavHost(nav, startDestination = start) {
                            composable("login") { LoginDestination(it, nav) }
                            composable(TopDest.DASHBOARD.route) { MainDestination(it, goTab, nav) }
                            composable(Routes.CHAT) { ChatRoute(nav, it) }
                            composable(Routes.TERMINAL) { TerminalDestination(it, nav) }
                            composable(Routes.TRAJECTORY) { TrajectoryDestination(it, nav) }
                            composable(TopDest.USAGE.route) { UsageScaffoldRoute(goTab)(this, it) }
                            composable(TopDest.MEETINGS.route) { MeetingsScaffoldRoute(goTab, wide, briefOpenSite)(this, it) }
                            composable(TopDest.BOARD.route) { BoardScaffoldRoute(goTab, nav)(this, it) }
                            composable(TopDest.SESSIONS.route) { SessionsDestination(it, wide, goTab, nav) }
                            composable(Routes.ENDED) { EndedSessionDestination(it, nav) }
                        }
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        completeOidc(intent)
    }

    /** Hands the hub's single sign-on redirect, when [intent] is one, to the sign-in in progress. */
    private fun completeOidc(intent: Intent?) {
        val uri = intent?.data?.takeIf { it.toString().startsWith(OidcSignIn.REDIRECT) } ?: return
        val container = (application as TurmaApplication).container
        lifecycleScope.launch {
            if (!container.oidc.complete(uri)) toast(applicationContext, "Single sign-on did not complete. Please try again.")
        }
    }
}
