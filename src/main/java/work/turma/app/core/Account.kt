package work.turma.app.core

import work.turma.app.model.Me

/** Note shown to an administrator account without a workspace of its own. */
const val ADMIN_ONLY_NOTE = "This account is an administrator without a workspace of its own, so there are no hosts, " +
  "sessions or tickets to show. Sign in with a user account to work in a workspace."

/** The header's signed-in label, or empty while the account is unknown. */
fun meLabel(me: Me?): String {
  // A null account, a null name and an empty name all return "", so the header never shows a bare
  // "Signed in as ".
  val name = me?.name?.takeIf { it.isNotEmpty() } ?: return ""
  return "Signed in as $name"
}

/** Whether the signed-in account is an administrator without any workspace. */
fun isAdminOnly(me: Me?): Boolean = me?.adminOnly == true

/**
 * Whether the dashboard should show the administrator-has-no-workspace note:
 * only once the fleet has loaded and come back empty.
 */
fun showAdminOnly(me: Me?, fleetLoading: Boolean, hostCount: Int): Boolean =
  isAdminOnly(me) && !fleetLoading && hostCount == 0

/** The copy shown when a session id resolves to nothing on this hub. */
fun sessionUnavailableMessage(hubWords: String): String =
  "This session isn\u2019t available \u2014 it has ended, or it belongs to another account ($hubWords)."
