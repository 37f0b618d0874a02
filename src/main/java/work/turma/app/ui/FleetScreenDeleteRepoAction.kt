/*
 * Records a delete request by storing the host and repo pair in deleteRepoFor; nothing is deleted
 * here.
 */
package work.turma.app.ui

import androidx.compose.runtime.MutableState

// Repo delete request action for FleetScreen
internal class FleetScreenDeleteRepoAction(
    val deleteRepoFor: MutableState<Pair<String, String>?>,
) : Function2<String, String, Unit> {
    override operator fun invoke(host: String, repo: String) {
        deleteRepoFor.value = Pair<String, String>(host, repo)
    }
}
