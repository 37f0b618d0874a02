package work.turma.app.ui

import androidx.compose.runtime.MutableState

import work.turma.app.AppContainer

/**
 * Reads url.value once when called; later edits to the state don't reach this login.
 */
internal suspend fun beginOidcLogin(c: AppContainer, url: MutableState<String>) { c.oidc.begin(url.value) }
