/*
 * Records a spawn request as a host, repo and flag triple in spawnFor; the Boolean's meaning is
 * set by the caller.
 */
package work.turma.app.ui

import androidx.compose.runtime.MutableState

// Per-repo spawn action for FleetScreen
internal class FleetScreenSpawnAction(
    val spawnFor: MutableState<Triple<String, String, Boolean>?>,
) : Function3<String, String, Boolean, Unit> {
    override operator fun invoke(host: String, repo: String, flag: Boolean) {
        spawnFor.value = Triple<String, String, Boolean>(host, repo, flag)
    }
}
