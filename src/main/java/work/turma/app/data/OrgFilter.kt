package work.turma.app.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The org filter the header sets and every tab reads: the site keys to show, empty for all orgs.
 * Kept in the app's prefs, so it survives a restart.
 */
class OrgFilter(context: Context) {
    private val prefs = context.getSharedPreferences("turma-org-filter", Context.MODE_PRIVATE)

    private val _stored = MutableStateFlow(prefs.getStringSet(KEY, null)?.toSet() ?: emptySet())
    val stored: StateFlow<Set<String>> = _stored.asStateFlow()

    /** Stores and publishes [orgs]; empty means all orgs. */
    fun set(orgs: Set<String>) {
        prefs.edit().putStringSet(KEY, orgs).apply()
        _stored.value = orgs
    }

    private companion object {
        const val KEY = "orgs"
    }
}
