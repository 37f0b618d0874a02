/*
 * Emits three Tab entries for indices 0, 1 and 2, each marked selected when selectedTab returns
 * its index and each clicking through setTab with the preferences and that index.
 */
package work.turma.app.ui

import android.content.SharedPreferences
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

/** UsageScreen — the Repos/Hosts/Agents tab row content (writes the shared tab state). */
internal class UsageScreenTabs(
    private val prefs: SharedPreferences,
    private val tab: MutableIntState,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // selectedTab is read again on each composition and compared with 0, 1 and 2, so at most
        // one tab is selected, and any other value leaves none selected.
        val selected = selectedTab(tab) == 0
        val onClick = { setTab(prefs, tab, 0) }
        val hostsSelected = selectedTab(tab) == 1
        val onHostsClick = { setTab(prefs, tab, 1) }
        val agentsSelected = selectedTab(tab) == 2
        val onAgentsClick = { setTab(prefs, tab, 2) }
        Tab(
            selected = selected,
            onClick = onClick,
            text = { Text("Repos") }
        )
        Tab(
            selected = hostsSelected,
            onClick = onHostsClick,
            text = { Text("Hosts") }
        )
        Tab(
            selected = agentsSelected,
            onClick = onAgentsClick,
            text = { Text("Agents") }
        )
    }
}
