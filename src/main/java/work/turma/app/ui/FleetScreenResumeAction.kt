/*
 * Records a resume request by storing the host and the whole RepoInfo, not just a repo string, in
 * resumeFor.
 */
package work.turma.app.ui

import androidx.compose.runtime.MutableState
import work.turma.app.model.RepoInfo

// Per-row resume action for FleetScreen
internal class FleetScreenResumeAction(
    val resumeFor: MutableState<Pair<String, RepoInfo>?>,
) : Function2<String, RepoInfo, Unit> {
    override operator fun invoke(host: String, repo: RepoInfo) {
        resumeFor.value = Pair<String, RepoInfo>(host, repo)
    }
}
