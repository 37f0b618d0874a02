package work.turma.app.ui

import work.turma.app.AppContainer
import work.turma.app.data.Config

/**
 * Plants the cookie for the configured base URL and reports the result.
 */
suspend fun checkCookiePlanted(
    container: AppContainer,
    settings: Config.Settings,
): Boolean = plantCookie(container, settings.baseUrl)
