package work.turma.app

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import work.turma.app.data.Config
import work.turma.hub.HubState
import work.turma.hub.StandInHub

/** The settings of a user who signed in to [hub] earlier: its address, the user and the session cookie. */
fun signedInTo(hub: StandInHub): Config.Settings {
    val body = """{"username":"${HubState.USER}","password":"${HubState.PASSWORD}"}""".toRequestBody("application/json".toMediaType())
    val token = OkHttpClient().newCall(Request.Builder().url("${hub.url}api/login").post(body).build()).execute()
        .use { it.header("Set-Cookie")!!.substringAfter("hub_session=").substringBefore(';') }
    return Config.Settings(configured = true, hubUrl = hub.url, user = HubState.USER, sessionToken = token)
}
