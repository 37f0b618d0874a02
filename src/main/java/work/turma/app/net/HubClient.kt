package work.turma.app.net

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import work.turma.app.core.SESSION_COOKIE
import work.turma.app.data.Config
import work.turma.app.model.turmaJson

/**
 * The way to the configured hub. [http] sends the signed-in session's `hub_session` cookie with
 * every request that does not carry a cookie of its own; [api] is the hub's REST API over it, built
 * anew when the base URL changes.
 */
class HubClient(private val config: Config) {

    val http: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val req = chain.request()
            val token = config.current.sessionToken
            // An explicit Cookie header (the logout of a session already cleared here) wins.
            if (token.isBlank() || req.header("Cookie") != null) chain.proceed(req)
            else chain.proceed(req.newBuilder().header("Cookie", "$SESSION_COOKIE=$token").build())
        }
        .build()

    private var built: Pair<String, HubApi>? = null

    val api: HubApi
        @Synchronized get() {
            val base = config.current.baseUrl
            built?.takeIf { it.first == base }?.let { return it.second }
            val api = Retrofit.Builder()
                .baseUrl(base)
                .client(http)
                .addConverterFactory(turmaJson.asConverterFactory("application/json".toMediaType()))
                .build()
                .create(HubApi::class.java)
            built = base to api
            return api
        }
}
