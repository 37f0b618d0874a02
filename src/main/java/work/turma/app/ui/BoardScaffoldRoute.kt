package work.turma.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Board tab route: the board's chat and ended-session taps push routes onto nav, while tab switches
 * go through goTab.
 */
internal class BoardScaffoldRoute(
  private val goTab: (TopDest) -> Unit,
  private val nav: NavHostController,
  ) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
  
  @Composable
  override operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    MainScaffold(TopDest.BOARD, goTab) { m ->
      BoardDestinationContent(m, nav)
    }
  }
}
