// A stand-in for the Turma hub server (see StandInHub.kt): what the hub holds, kept in memory so
// that what the app does shows in its next read. Routes change it only through its locked methods
// (or `synchronized(state)`).
package work.turma.hub

import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class HubState {
    private val tokens = mutableSetOf<String>()

    /** The hosts, as the fleet read lists them (AgentInfo objects). */
    val hosts: MutableList<JsonObject> = startingHosts()

    /** The hub-wide sections of the fleet read besides `now` and `agents`. */
    var hubWide: JsonObject = startingHubWide()

    /** Registered push tokens, each with the features its device handles. */
    val devices: MutableMap<String, List<String>> = mutableMapOf()

    /** The app release the hub offers (`{version, versionCode, downloadUrl, minVersionCode}`). */
    var appRelease: JsonObject = startingRelease()

    /** The sites' ticket projects, the tickets filed on them and the ticket commands in flight. */
    val tickets = Tickets()

    /** The sessions' transcripts and live sockets, and the files their hosts hand over. */
    val chats = Chats()

    /** The calendar hosts and events, the holidays and the captures' links to events. */
    val calendars = Calendars()

    /** The sites' meetings and proposals, the daily brief and its settings. */
    val meetings = Meetings()

    /** The sites' statuses, repos, ticket details and permission policies; the board's sections join [hubWide]. */
    val board = Board().also { hubWide = JsonObject(hubWide + it.startingSections(System.currentTimeMillis())) }

    /** A fresh `hub_session` token for the account. */
    @Synchronized
    fun signIn(): String = UUID.randomUUID().toString().also { tokens += it }

    @Synchronized
    fun signOut(cookieHeader: String?) {
        tokens -= tokenOf(cookieHeader) ?: return
    }

    @Synchronized
    fun signedIn(cookieHeader: String?): Boolean = tokenOf(cookieHeader) in tokens

    /** The fleet read: the hub-wide sections, its clock and the hosts. */
    @Synchronized
    fun agents(): JsonObject =
        JsonObject(hubWide + meetings.sections() + mapOf("now" to JsonPrimitive(System.currentTimeMillis()), "agents" to JsonArray(hosts.toList())))

    /** Replaces host [key] by [change] of it; false when there is no such host. */
    @Synchronized
    fun updateHost(key: String, change: (JsonObject) -> JsonObject): Boolean {
        val i = hosts.indexOfFirst { it.str("key") == key }
        if (i < 0) return false
        hosts[i] = change(hosts[i])
        return true
    }

    /** Replaces session [id] of host [key] by [change] of it; false when there is no such session. */
    @Synchronized
    fun updateSession(key: String, id: String, change: (JsonObject) -> JsonObject): Boolean {
        var found = false
        updateHost(key) { host ->
            host.with("sessions" to JsonArray(host.list("sessions").map {
                if (it.jsonObject.str("id") == id) { found = true; change(it.jsonObject) } else it
            }))
        }
        return found
    }

    companion object {
        const val USER = "ana"
        const val PASSWORD = "stand-in"
        const val NAME = "Ana Prado"

        private fun tokenOf(cookieHeader: String?): String? = cookieHeader?.split(';')
            ?.map { it.trim() }
            ?.firstOrNull { it.startsWith("hub_session=") }
            ?.substringAfter('=')
    }
}

/** This object with [kv] set. */
fun JsonObject.with(vararg kv: Pair<String, JsonElement>): JsonObject = JsonObject(this + kv)

fun JsonObject.str(name: String): String = (this[name] as? JsonPrimitive)?.content ?: ""

fun JsonObject.list(name: String): List<JsonElement> = this[name]?.jsonArray ?: emptyList()
