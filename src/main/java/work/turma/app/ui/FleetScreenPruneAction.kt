/*
 * Records a prune request by setting pruneFor to the host and repo pair; no pruning happens here.
 */
package work.turma.app.ui

import androidx.compose.runtime.MutableState

// Per-repo prune action for FleetScreen
internal class FleetScreenPruneAction(
    val pruneFor: MutableState<Pair<String, String>?>,
) : Function2<String, String, Unit> {
    override operator fun invoke(host: String, repo: String) {
        pruneFor.value = Pair<String, String>(host, repo)
    }
}
