/*
 * Shows BriefScreen inside MainScaffold for the meetings tab, driven by a MutableState of the open
 * site that the caller shares; closing writes null back to that state.
 */
package work.turma.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry

internal class MeetingsScaffoldRoute(
  private val goTab: (TopDest) -> Unit,
  private val wide: Boolean,
  private val briefOpenSite: MutableState<String?>,
  ) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
  
  @Composable
  override operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    MainScaffold(TopDest.MEETINGS, goTab) { m ->
      val isWide = this.wide
      // Reading the value here makes this content recompose when the open site changes.
      val openSite = briefOpenSite.value
      val siteState = this.briefOpenSite
      // Keyed on the state object, so the callback keeps its identity across recompositions.
      val onClose = remember(siteState) { { siteState.value = null } }
      BriefScreen(m, isWide, openSite, onClose)
    }
  }
}
