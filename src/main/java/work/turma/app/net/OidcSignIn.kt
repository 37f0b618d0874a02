package work.turma.app.net

import android.app.Application
import android.content.Intent
import android.net.Uri
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import work.turma.app.core.sessionTokenFrom
import work.turma.app.data.Config
import work.turma.app.model.turmaJson

/**
 * OIDC sign-in through the hub. [begin] asks the hub whether it offers it ([OidcConfig]) and opens its
 * sign-in page in the browser; that page ends on the app's [REDIRECT], which MainActivity hands to
 * [complete]: the code it carries is traded at the hub for the `hub_session` cookie, stored as after a
 * password sign-in.
 */
class OidcSignIn(private val app: Application, private val client: HubClient, private val config: Config) {
    /** The hub base URL and the state of the sign-in in progress. */
    @Volatile private var pending: Pair<String, String>? = null

    /** Throws with the reason when the hub at [url] can't be reached or offers no OIDC sign-in. */
    suspend fun begin(url: String) {
        val base = url.trim().trimEnd('/') + "/"
        val oidc = withContext(Dispatchers.IO) {
            client.http.newCall(Request.Builder().url("${base}api/oidc/config").build()).execute().use {
                if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
                turmaJson.decodeFromString(OidcConfig.serializer(), it.body!!.string())
            }
        }
        check(oidc.enabled) { "This hub does not offer single sign-on." }
        val state = UUID.randomUUID().toString()
        pending = base to state
        val page = "${base}api/oidc/login".toHttpUrl().newBuilder()
            .addQueryParameter("redirect_uri", REDIRECT)
            .addQueryParameter("state", state)
            .build()
        app.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(page.toString())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Ends the sign-in in progress with its redirect [uri]; false when it isn't that sign-in's or the hub refuses. */
    suspend fun complete(uri: Uri): Boolean {
        val (base, state) = pending ?: return false
        val code = uri.getQueryParameter("code")
        if (uri.getQueryParameter("state") != state || code.isNullOrEmpty()) return false
        pending = null
        val body = buildJsonObject { put("code", code) }.toString().toRequestBody("application/json".toMediaType())
        val token = runCatching {
            withContext(Dispatchers.IO) {
                client.http.newCall(Request.Builder().url("${base}api/oidc/token").post(body).build()).execute().use {
                    if (it.isSuccessful) sessionTokenFrom(it.headers("Set-Cookie")) else null
                }
            }
        }.getOrNull() ?: return false
        config.save(Config.Settings(configured = true, hubUrl = base, sessionToken = token))
        return true
    }

    /** Forgets the sign-in in progress. */
    fun reset() {
        pending = null
    }

    companion object {
        /** Where the hub's sign-in page sends the browser back to the app. */
        const val REDIRECT = "work.turma.app://oidc"
    }
}
