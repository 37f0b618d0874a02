package work.turma.app.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * A tab's frame: the bottom bar with [dest] selected, and [content], which gets the room left
 * inside the bars as its modifier. Picking another tab goes through [goTab].
 */
@Composable
fun MainScaffold(dest: TopDest, goTab: (TopDest) -> Unit, content: @Composable (Modifier) -> Unit) {
    Scaffold(
        bottomBar = {
            NavigationBar {
                for (d in TopDest.entries) {
                    NavigationBarItem(
                        selected = d == dest,
                        onClick = { if (d != dest) goTab(d) },
                        icon = { Icon(d.icon, contentDescription = null) },
                        label = { Text(d.label) },
                    )
                }
            }
        },
    ) { pad -> content(Modifier.fillMaxSize().padding(pad)) }
}
