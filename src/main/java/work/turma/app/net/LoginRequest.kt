package work.turma.app.net

import kotlinx.serialization.Serializable

/**
 * Login request body.
 */
@Serializable
data class LoginRequest(val username: String, val password: String)
