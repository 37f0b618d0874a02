package work.turma.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController

/** Board 탭 콘텐츠 — 탭 본문. nav.navigate* 통해 chat/ended 진입. */
@Composable
fun BoardDestinationContent(m: Modifier, nav: NavHostController) {
    // Chat and ended routes are pushed without popping anything, so Back returns to the board tab.
    BoardScreen(
        m,
        onOpenChat = { h, s -> nav.navigate(Routes.chat(h, s)) },
        onOpenEnded = { h, tid -> nav.navigate(Routes.ended(h, tid)) },
    )
}
