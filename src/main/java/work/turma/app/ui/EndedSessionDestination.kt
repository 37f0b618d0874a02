/*
 * Reads host and tid from the back-stack entry and hands them to EndedSessionView with callbacks
 * that pop back or switch to chat.
 */
package work.turma.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** Runs the EndedSession screen. Opening chat removes this screen from the back stack. */
@Composable
fun AnimatedContentScope.EndedSessionDestination(entry: NavBackStackEntry, nav: NavHostController) {
    // A missing argument becomes an empty string rather than null.
    val host = entry.arguments?.getString("host") ?: ""
    val tid = entry.arguments?.getString("tid") ?: ""
    EndedSessionView(
        host,
        tid,
        { nav.popBackStack() },
        { h, s ->
            nav.popBackStack()
            nav.navigate(Routes.chat(h, s))
        },
        true,
    )
}
