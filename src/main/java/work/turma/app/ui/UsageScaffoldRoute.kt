/*
 * Renders the usage tab, with UsageScreen inside MainScaffold marked as USAGE and tab switches
 * handed to goTab; the animation scope and back-stack entry are not read.
 */
package work.turma.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

internal class UsageScaffoldRoute(private val goTab: (TopDest) -> Unit) :
  @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
  
  @Composable
  override operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    MainScaffold(TopDest.USAGE, goTab) { m -> UsageScreen(m) }
  }
}
