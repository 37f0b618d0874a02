package work.turma.app.vm

/** A permission-policy read, see [permissionPolicyResult]: the policy [text] and whether it is the
 *  default one, or the hub's [error] (then [text] is null). */
data class PermissionPolicyResult(val text: String?, val isDefault: Boolean, val error: String?)
