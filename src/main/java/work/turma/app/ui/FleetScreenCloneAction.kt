/*
 * Adapts the view model's clone into a three-argument callback, passing host, repo and nullable
 * target through unchanged.
 */
package work.turma.app.ui

import work.turma.app.vm.FleetViewModel

// Per-repo clone action for FleetScreen
internal class FleetScreenCloneAction(
    val vm: FleetViewModel,
) : Function3<String, String, String?, Unit> {
    override operator fun invoke(host: String, repo: String, target: String?) {
        vm.clone(host, repo, target)
    }
}
