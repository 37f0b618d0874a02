package work.turma.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController

/** The Board tab's content — the tab body. Chat and ended sessions open through nav.navigate*. */
@Composable
fun BoardDestinationContent(m: Modifier, nav: NavHostController) {
    // Chat and ended routes are pushed without popping anything, so Back returns to the board tab.
    BoardScreen(
        m,
        onOpenChat = { h, s -> nav.navigate(Routes.chat(h, s)) },
        onOpenEnded = { h, tid -> nav.navigate(Routes.ended(h, tid)) },
    )
}
