/*
 * Serializable OIDC sign-in settings, off by default with "groups" access.
 */
package work.turma.app.net

import kotlinx.serialization.Serializable

/** Whether OIDC sign-in is on, and which access it grants ("hub" or "groups"). */
@Serializable
data class OidcConfig(
    val enabled: Boolean = false,
    val access: String = "groups",
) {
    /**
     * Needs exact, case-sensitive "hub"; a disabled config is never hub.
     */
    val hubAccess: Boolean get() = enabled && access == "hub"
}
