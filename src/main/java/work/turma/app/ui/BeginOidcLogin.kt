/*
 * Both functions do the same thing: they read the state's current URL and pass it to c.oidc.begin,
 * suspending until that returns.
 */
package work.turma.app.ui

import androidx.compose.runtime.MutableState

import work.turma.app.AppContainer

internal suspend fun beginOidcLogin(c: AppContainer, url: MutableState<String>) { c.oidc.begin(url.value) }

internal suspend fun startOidcLogin(c: AppContainer, url: MutableState<String>) { c.oidc.begin(url.value) }
