/*
 * Signs out by clearing local config and OIDC state first, then, if a token was held, asking the
 * hub to log that session out within five seconds.
 */
package work.turma.app.ui

import kotlinx.coroutines.withTimeoutOrNull

import work.turma.app.AppContainer

internal class SignOutAction(private val container: AppContainer)   {
  suspend operator fun invoke() {
    val sessionToken = this.container.config.current.sessionToken;
    val hubApiClient = this.container.client.api;
    this.container.config.clear();
    this.container.oidc.reset();
    if (sessionToken.isBlank()) return;
    // Best-effort server logout; failures and timeouts are ignored.
    withTimeoutOrNull(5000L) {
      runCatching {hubApiClient.logout("hub_session=" + sessionToken);}
    };
  }
}
