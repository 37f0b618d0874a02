/*
 * Records a restart request by storing the host string in restartFor; nothing restarts here.
 */
package work.turma.app.ui

import androidx.compose.runtime.MutableState

// Per-host restart action for FleetScreen
internal class FleetScreenRestartAction(
    val restartFor: MutableState<String?>,
) : Function1<String, Unit> {
    override operator fun invoke(host: String) {
        restartFor.value = host
    }
}
