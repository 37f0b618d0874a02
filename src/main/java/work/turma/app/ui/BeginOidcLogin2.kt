package work.turma.app.ui

import androidx.compose.runtime.MutableState

import work.turma.app.AppContainer

/**
 * Behaves like beginOidcLogin: the URL is read from the state once, at call time.
 */
internal suspend fun beginOidcLogin2(c: AppContainer, url: MutableState<String>) { c.oidc.begin(url.value) }
