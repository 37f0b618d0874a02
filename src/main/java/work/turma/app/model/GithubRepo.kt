package work.turma.app.model

import kotlinx.serialization.Serializable

/** A repo the account can clone, by its "owner/name". */
@Serializable
data class GithubRepo(val name: String = "")
