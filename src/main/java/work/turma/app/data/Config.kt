package work.turma.app.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import work.turma.app.BuildConfig

/**
 * The connection settings: which hub, as whom. Kept in the app's own prefs file and published as
 * [state], so the account, the fleet and the hub client follow a sign-in or sign-out at once.
 */
class Config(context: Context) {

    /** [baseUrl] is [hubUrl] with exactly one trailing '/', the form every call site appends to. */
    data class Settings(
        val configured: Boolean = false,
        val hubUrl: String = BuildConfig.FIXED_HUB_URL,
        val baseUrl: String = baseUrlOf(hubUrl),
        val user: String = "",
        val password: String = "",
        val sessionToken: String = "",
    )

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val _state = MutableStateFlow(load())
    val state: StateFlow<Settings> = _state.asStateFlow()

    val current: Settings get() = _state.value

    /** The settings as they are now, for a call that must not see them change midway. */
    fun snapshot(): Settings = _state.value

    /** Stores [s] (its base URL derived from its hub URL) and publishes it. */
    fun save(s: Settings) {
        val next = s.copy(baseUrl = baseUrlOf(s.hubUrl))
        prefs.edit()
            .putBoolean(CONFIGURED, next.configured)
            .putString(HUB_URL, next.hubUrl)
            .putString(USER, next.user)
            .putString(PASSWORD, next.password)
            .putString(SESSION_TOKEN, next.sessionToken)
            .apply()
        _state.value = next
    }

    /** Forgets everything: the app is signed out and back at its defaults. */
    fun clear() {
        prefs.edit().clear().apply()
        _state.value = Settings()
    }

    private fun load(): Settings {
        val hubUrl = prefs.getString(HUB_URL, null) ?: return Settings()
        return Settings(
            configured = prefs.getBoolean(CONFIGURED, false),
            hubUrl = hubUrl,
            user = prefs.getString(USER, null) ?: "",
            password = prefs.getString(PASSWORD, null) ?: "",
            sessionToken = prefs.getString(SESSION_TOKEN, null) ?: "",
        )
    }

    private companion object {
        const val PREFS = "turma-connection"
        const val CONFIGURED = "configured"
        const val HUB_URL = "hub-url"
        const val USER = "user"
        const val PASSWORD = "password"
        const val SESSION_TOKEN = "session-token"
    }
}

private fun baseUrlOf(hubUrl: String): String = hubUrl.trim().trimEnd('/') + "/"
