package work.turma.app.net

import java.text.DateFormat
import java.util.Date
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import okhttp3.RequestBody
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import work.turma.app.core.TurmaEventDraft
import work.turma.app.core.bareKey
import work.turma.app.core.calDraftPayload
import work.turma.app.model.AgentsResponse
import work.turma.app.model.ArchiveListResponse
import work.turma.app.model.CalendarAnswer
import work.turma.app.model.CreateMetaEnvelope
import work.turma.app.model.CreateResultEnvelope
import work.turma.app.model.CreateTicketRequest
import work.turma.app.model.CreateTicketResponse
import work.turma.app.model.DshTrajectory
import work.turma.app.model.EpicBuilderResponse
import work.turma.app.model.JiraIssueEnvelope
import work.turma.app.model.JiraTicket
import work.turma.app.model.Me
import work.turma.app.model.MeetingArchiveRequest
import work.turma.app.model.MeetingCalendarResponse
import work.turma.app.model.MeetingReviewRequest
import work.turma.app.model.MeetingReviewResponse
import work.turma.app.model.MeetingTranscriptResponse
import work.turma.app.model.RepoOption
import work.turma.app.model.SearchResponse
import work.turma.app.model.SendFileStatus
import work.turma.app.model.StatusChangePost
import work.turma.app.model.StatusChangeResult
import work.turma.app.model.StatusOption
import work.turma.app.model.TurmaEventResponse
import work.turma.app.model.WsTokenResponse
import work.turma.app.model.turmaJson

/** The hub's REST API, relative to the configured base URL; [HubClient.api] is the way to it. */
interface HubApi {
    /** The signed-in account. */
    @GET("api/me")
    suspend fun me(): Me

    /** The fleet: every host with its repos and sessions, and the hub-wide settings. */
    @GET("api/agents")
    suspend fun agents(): AgentsResponse

    /** Ends the hub session named by [cookie] ("hub_session=<token>"). */
    @POST("api/logout")
    suspend fun logout(@Header("Cookie") cookie: String)

    /** Registers this device's push token and the push [features][DeviceRequest.features] it handles. */
    @POST("api/devices")
    suspend fun registerDevice(@Body body: DeviceRequest)

    /** Forgets a push token. */
    @DELETE("api/devices/{token}")
    suspend fun unregisterDevice(@Path("token") token: String)

    /** The app release the hub offers, see [Updater]. */
    @GET("api/app/release")
    suspend fun appRelease(): AppRelease

    /** What a ticket on [siteKey] can be filed under: its projects, or with [project] that project's work types. */
    @GET("api/sites/{siteKey}/create-meta")
    suspend fun createMeta(
        @Path("siteKey") siteKey: String,
        @Query("project") project: String?,
        @Query("retry") retry: Int?,
    ): Response<CreateMetaEnvelope>

    /** Files a ticket on [siteKey]; a host does it, and [createResult] tells how it went. */
    @POST("api/sites/{siteKey}/tickets")
    suspend fun createTicket(
        @Path("siteKey") siteKey: String,
        @Body req: CreateTicketRequest,
    ): Response<CreateTicketResponse>

    /** The outcome of the ticket command [cmdId] on [host]. */
    @GET("api/agents/{host}/commands/{cmdId}/create-result")
    suspend fun createResult(@Path("host") host: String, @Path("cmdId") cmdId: String): Response<CreateResultEnvelope>

    /** Starts a session on [host] as [req] says. */
    @POST("api/agents/{host}/sessions")
    suspend fun spawn(@Path("host") host: String, @Body req: SpawnRequest)

    /** Stages a file named [name] on [host], to be attached by the returned id. */
    @POST("api/agents/{host}/uploads")
    suspend fun upload(@Path("host") host: String, @Query("name") name: String, @Body bytes: RequestBody): UploadResponse

    /** Starts a session on [host] that resumes transcript [tid] (in [req]'s cwd, blank: its own). */
    @POST("api/agents/{host}/transcripts/{tid}/resume")
    suspend fun resumeTranscript(@Path("host") host: String, @Path("tid") tid: String, @Body req: ResumeRequest)

    /** The run trace of dsh transcript [tid]: its turns, their tool calls and the totals. */
    @GET("api/agents/{host}/transcripts/{tid}/trajectory")
    suspend fun trajectory(@Path("host") host: String, @Path("tid") tid: String): DshTrajectory

    /** Removes [repo]'s merged worktrees and branches on [host]. */
    @POST("api/agents/{host}/repos/{repo}/prune")
    suspend fun prune(@Path("host") host: String, @Path("repo") repo: String)

    /** Deletes [repo] and its worktrees from [host]. */
    @DELETE("api/agents/{host}/repos/{repo}")
    suspend fun deleteRepo(@Path("host") host: String, @Path("repo") repo: String)

    /** Restarts [host]'s agent manager. */
    @POST("api/agents/{host}/restart")
    suspend fun restartAgent(@Path("host") host: String)

    /** Clones a repo onto [host]. */
    @POST("api/agents/{host}/clones")
    suspend fun clone(@Path("host") host: String, @Body req: CloneRequest)

    /** [action] ("stop", "remove", "ui-start", "ui-open", "ui-stop") on the session of [branch]. */
    @POST("api/agents/{host}/branches/{branch}/{action}")
    suspend fun branchAction(@Path("host") host: String, @Path("branch") branch: String, @Path("action") action: String)

    /** [action] ("kill", "start", "restart", "resume", "delete") on session [sessionId]. */
    @POST("api/agents/{host}/sessions/{sessionId}/{action}")
    suspend fun sessionAction(@Path("host") host: String, @Path("sessionId") sessionId: String, @Path("action") action: String)

    /** A short-lived token for opening the live WebSocket ([liveUrl]). */
    @GET("api/ws-token")
    suspend fun wsToken(): WsTokenResponse

    /** Types [req] into session [sessionId], with the uploads it attaches. */
    @POST("api/agents/{host}/sessions/{sessionId}/input")
    suspend fun sendInput(@Path("host") host: String, @Path("sessionId") sessionId: String, @Body req: InputRequest)

    /** Interrupts the turn session [sessionId] is on. */
    @POST("api/agents/{host}/sessions/{sessionId}/interrupt")
    suspend fun interruptSession(@Path("host") host: String, @Path("sessionId") sessionId: String)

    @POST("api/agents/{host}/sessions/{sessionId}/model")
    suspend fun setModel(@Path("host") host: String, @Path("sessionId") sessionId: String, @Body req: ModelRequest)

    @POST("api/agents/{host}/sessions/{sessionId}/mode")
    suspend fun setMode(@Path("host") host: String, @Path("sessionId") sessionId: String, @Body req: ModeRequest)

    /** Moves session [sessionId] to the subscription or the host's local model. */
    @POST("api/agents/{host}/sessions/{sessionId}/model-source")
    suspend fun setModelSource(@Path("host") host: String, @Path("sessionId") sessionId: String, @Body req: ModelSourceRequest)

    /** Picks an option of the dialog the session's pane shows. */
    @POST("api/agents/{host}/sessions/{sessionId}/pane-prompt")
    suspend fun answerPanePrompt(@Path("host") host: String, @Path("sessionId") sessionId: String, @Body req: PanePromptAnswer)

    /** Starts (or joins) the host's hand-over of file [ref] ([size] bytes when known) and tells how far it is. */
    @GET("api/agents/{host}/sessions/{sessionId}/sendfile/{ref}/status")
    suspend fun sendFileStatus(
        @Path("host") host: String,
        @Path("sessionId") sessionId: String,
        @Path("ref") ref: String,
        @Query("size") size: Long?,
    ): SendFileStatus

    /** Moves session [sessionId] to the host the request names. */
    @POST("api/agents/{host}/sessions/{sessionId}/migrate")
    suspend fun migrate(@Path("host") host: String, @Path("sessionId") sessionId: String, @Body req: MigrateRequest)

    @POST("api/agents/{host}/sessions/{sessionId}/summary")
    suspend fun setSummary(@Path("host") host: String, @Path("sessionId") sessionId: String, @Body req: SummaryRequest)

    @POST("api/agents/{host}/sessions/{sessionId}/label")
    suspend fun setLabel(@Path("host") host: String, @Path("sessionId") sessionId: String, @Body req: LabelRequest)

    /** The transcripts [host] keeps archived. */
    @GET("api/agents/{host}/archive")
    suspend fun archive(@Path("host") host: String): ArchiveListResponse

    /** Past sessions whose transcripts mention [q], by repo. */
    @GET("api/search")
    suspend fun searchHistory(@Query("q") q: String): SearchResponse

    /** One week (from [weekStart], a Sunday) of the calendars of [orgs] (sorted keys joined by ","). */
    @GET("api/calendar")
    suspend fun getCalendar(@Query("orgs") orgs: String, @Query("week") weekStart: String): Response<CalendarAnswer>

    /** The holidays from [from] to [until] (ISO days, inclusive), a list of Holiday objects. */
    @GET("api/calendar/holidays")
    suspend fun holidays(@Query("from") from: String, @Query("until") until: String): Response<JsonElement>

    /** Creates a Turma event from a [calDraftPayload]. A 409 names the current event in its body. */
    @POST("api/calendar/events")
    suspend fun createTurmaEvent(@Body payload: JsonObject): Response<TurmaEventResponse>

    @PUT("api/calendar/events/{id}")
    suspend fun updateTurmaEvent(@Path("id") id: String, @Body payload: JsonObject): Response<TurmaEventResponse>

    /** Applies a scoped delta (with its version and scope) to occurrence [id] of a repeating event. */
    @POST("api/calendar/events/{id}/scoped")
    suspend fun saveTurmaEventScoped(@Path("id") id: String, @Body delta: JsonObject): Response<TurmaEventResponse>

    /** Deletes event [id]; for an occurrence, [scope] says which of the series go. */
    @DELETE("api/calendar/events/{id}")
    suspend fun deleteTurmaEvent(@Path("id") id: String, @Query("scope") scope: String?): Response<TurmaEventResponse>

    /** Links capture [meetingId] of [site] to `{eventId}`, unlinks it (`{eventId:null}`) or matches it again (`{auto:true}`). */
    @POST("api/sites/{site}/meetings/{meetingId}/calendar")
    suspend fun relinkMeeting(@Path("site") site: String, @Path("meetingId") meetingId: String, @Body body: JsonObject): Response<MeetingCalendarResponse>

    /** Saves calendar host [host]'s settings (`{org, showPrivate}`). */
    @PUT("api/calendar/hosts/{host}")
    suspend fun setCalendarHostSettings(@Path("host") host: String, @Body body: JsonObject): Response<JsonObject>

    /** Asks a host of [siteKey] to write the daily brief now. */
    @POST("api/sites/{siteKey}/daily-brief/run")
    suspend fun runDailyBrief(@Path("siteKey") siteKey: String): Response<OkResponse>

    /** Whose work the brief of [siteKey] follows: `{names, role}`. */
    @PUT("api/sites/{siteKey}/meeting-focus")
    suspend fun setMeetingFocus(@Path("siteKey") siteKey: String, @Body body: JsonObject): Response<JsonObject>

    /** The Tenir label that marks the meetings of [siteKey]: `{label}`. */
    @PUT("api/sites/{siteKey}/tenir-label")
    suspend fun putTenirLabel(@Path("siteKey") siteKey: String, @Body body: JsonObject): Response<JsonObject>

    /** Changes the given fields of [siteKey]'s daily brief schedule. */
    @PUT("api/sites/{siteKey}/daily-brief/schedule")
    suspend fun putDailyBriefSchedule(@Path("siteKey") siteKey: String, @Body fields: JsonObject): Response<JsonObject>

    /** Changes [siteKey]'s holiday countries and days off; the answer holds the `settings`. */
    @PUT("api/sites/{siteKey}/holidays")
    suspend fun putHolidaySettings(@Path("siteKey") siteKey: String, @Body patch: JsonObject): Response<JsonObject>

    /** Approves, rejects or reopens proposal [itemId] of meeting [meetingId]. */
    @POST("api/sites/{siteKey}/meetings/{meetingId}/items/{itemId}/review")
    suspend fun reviewMeetingItem(
        @Path("siteKey") siteKey: String,
        @Path("meetingId") meetingId: String,
        @Path("itemId") itemId: String,
        @Body req: MeetingReviewRequest,
    ): Response<MeetingReviewResponse>

    /** The captions of meeting [meetingId]; a 404 with `missing` when none are kept. */
    @GET("api/sites/{siteKey}/meetings/{meetingId}/transcript")
    suspend fun meetingTranscript(@Path("siteKey") siteKey: String, @Path("meetingId") meetingId: String): Response<MeetingTranscriptResponse>

    /** Archives or restores meeting [meetingId]. */
    @POST("api/sites/{siteKey}/meetings/{meetingId}/archive")
    suspend fun archiveMeeting(
        @Path("siteKey") siteKey: String,
        @Path("meetingId") meetingId: String,
        @Body req: MeetingArchiveRequest,
    ): Response<MeetingReviewResponse>

    /** Starts (`{action:"start", title}`) or stops (`{action:"stop", meetingId}`) recording a meeting on [host]. */
    @POST("api/agents/{host}/capture")
    suspend fun capture(@Path("host") host: String, @Body body: JsonObject): Response<OkResponse>

    // The board: a ticket site's tickets, statuses and repos, one ticket in full, its status, a session
    // on it and its pins; the site's flags, colour and permission policy; epics built from an idea.

    /** The tickets on [siteKey]'s board, the last updated first. */
    @GET("api/sites/{siteKey}/tickets")
    suspend fun boardTickets(@Path("siteKey") siteKey: String): Response<List<JiraTicket>>

    /** The statuses a ticket on [siteKey] can take, each with its category (the board's column). */
    @GET("api/sites/{siteKey}/statuses")
    suspend fun boardStatuses(@Path("siteKey") siteKey: String): Response<List<StatusOption>>

    /** The org repos a session on a ticket of [siteKey] can work in. */
    @GET("api/sites/{siteKey}/repos")
    suspend fun boardRepos(@Path("siteKey") siteKey: String): Response<List<RepoOption>>

    /** Ticket [key] in full; pending while a host fetches it. */
    @GET("api/sites/{siteKey}/issues/{key}")
    suspend fun issue(@Path("siteKey") siteKey: String, @Path("key") key: String): Response<JiraIssueEnvelope>

    /** Moves ticket [key] to [status]; a host does it, and [statusResult] tells how it went. */
    @POST("api/sites/{siteKey}/issues/{key}/status")
    suspend fun changeStatus(@Path("siteKey") siteKey: String, @Path("key") key: String, @Body status: StatusOption): Response<StatusChangePost>

    /** The outcome of the status command [cmdId] on [host]. */
    @GET("api/agents/{host}/commands/{cmdId}/status-result")
    suspend fun statusResult(@Path("host") host: String, @Path("cmdId") cmdId: String): Response<StatusChangeResult>

    /** Starts a session on ticket [key] in the repo [body] names (`{"repo"}`), on a host of the site. */
    @POST("api/sites/{siteKey}/issues/{key}/session")
    suspend fun startTicket(@Path("siteKey") siteKey: String, @Path("key") key: String, @Body body: JsonObject): Response<JiraSessionResponse>

    /** Pins ticket [key]'s [pin] ("agent", "model", "runtime", "platform", "triage") as [body], one of the
     *  ticket pin objects; a blank value unpins. */
    @PUT("api/sites/{siteKey}/issues/{key}/pins/{pin}")
    suspend fun pinTicket(
        @Path("siteKey") siteKey: String,
        @Path("key") key: String,
        @Path("pin") pin: String,
        @Body body: JsonObject,
    ): Response<OkResponse>

    @PUT("api/sites/{siteKey}/auto-start")
    suspend fun setAutoStart(@Path("siteKey") siteKey: String, @Body req: AutoStartRequest): Response<OkResponse>

    @PUT("api/sites/{siteKey}/auto-merge")
    suspend fun setAutoMerge(@Path("siteKey") siteKey: String, @Body req: AutoMergeRequest): Response<OkResponse>

    @PUT("api/sites/{siteKey}/color")
    suspend fun setOrgColor(@Path("siteKey") siteKey: String, @Body req: OrgColorRequest): Response<OkResponse>

    /** The permission policy the sessions of [siteKey] run under. */
    @GET("api/sites/{siteKey}/permission-policy")
    suspend fun permissionPolicy(@Path("siteKey") siteKey: String): Response<PermissionPolicyResponse>

    /** Saves [siteKey]'s permission policy as [body] says (`{"text"}`). */
    @PUT("api/sites/{siteKey}/permission-policy")
    suspend fun savePermissionPolicy(@Path("siteKey") siteKey: String, @Body body: JsonObject): Response<PermissionPolicyResponse>

    /** Has a host of [siteKey] build an epic from [body] (`{"title", "idea", "repo"}`). */
    @POST("api/sites/{siteKey}/epic-builders")
    suspend fun buildEpic(@Path("siteKey") siteKey: String, @Body body: JsonObject): Response<EpicBuilderResponse>
}

/** Creates [draft]'s event, or updates it when it has an id, with the whole draft as the payload. */
suspend fun HubApi.saveTurmaEvent(draft: TurmaEventDraft, orgsOrder: List<String> = emptyList()): Response<TurmaEventResponse> =
    if (draft.editing) updateTurmaEvent(draft.id, calDraftPayload(draft, orgsOrder)) else createTurmaEvent(calDraftPayload(draft, orgsOrder))

// What a failed hub call has to say for itself: the "error" field of an {"ok":false,"error":...}
// body, when there is a non-blank one. Null for anything that isn't an HTTP error with such a body.
fun hubErrorMessage(e: Throwable): String? =
    (e as? HttpException)?.response()?.errorBody()?.string()?.let { body ->
        runCatching { turmaJson.decodeFromString(OkResponse.serializer(), body).error }.getOrNull()
    }?.takeIf { it.isNotBlank() }

// Same as above for a response in hand; falls back to the bare status line for bodies that aren't that shape.
fun hubErrorMessage(resp: Response<*>): String {
    // An unreadable or missing body becomes "", which fails to decode and so falls back to the
    // status line.
    val body = runCatching { resp.errorBody()?.string() }.getOrNull() ?: ""
    return runCatching { turmaJson.decodeFromString(OkResponse.serializer(), body).error }
        .getOrNull()?.takeIf { it.isNotBlank() } ?: "the hub answered HTTP ${resp.code()}"
}

/**
 * An archive page the hub won't / can't currently serve, spoken plainly instead of a raw status or a
 * bare "HTTP 404". A 404 body may explain itself:
 *  - {refused}: the agent's last push of this conversation to the archive was refused
 *  - {ingestClosed}: the hub is still reloading its archive index
 * A 404 with neither gives null.
 */
fun archiveMissingMessage(e: Throwable, nowMs: Long = System.currentTimeMillis()): String? {
    if (e !is HttpException) return "Couldn’t load this conversation from the hub."
    val resp = e.response() ?: return "Couldn’t load this conversation from the hub."
    if (resp.code() != 404) return "Couldn’t load this conversation — ${hubErrorMessage(resp)}."
    val raw = runCatching { resp.errorBody()?.string() }.getOrNull() ?: ""
    val obj = runCatching { turmaJson.parseToJsonElement(raw) }.getOrNull() as? JsonObject ?: return null
    val refusal = obj["refused"]?.let { runCatching { turmaJson.decodeFromJsonElement(ArchiveRefusal.serializer(), it) }.getOrNull() }
    val ingestClosed = obj["ingestClosed"]
        ?.let { runCatching { turmaJson.decodeFromJsonElement(ArchiveIngestClosed.serializer(), it) }.getOrNull() }

    // A refusal with a blank error is dropped entirely; a blank host reads as "The agent".
    val refusalText = refusal?.takeIf { it.error.isNotBlank() }?.let {
        val host = it.host.bareKey().ifBlank { "The agent" }
        "$host’s last push of this conversation to the archive was refused: ${it.error}."
    }
    // Only a since strictly between 0 and 8.64e15 ms is shown; zero, negative or larger values
    // drop the reloading text.
    val replayText = ingestClosed?.since?.takeIf { it > 0.0 && it < 8.64e15 }?.let { since ->
        val whenMs = since.toLong()
        "The hub has been reloading its archive index since ${DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(whenMs))} (${agoText(nowMs - whenMs)}). " +
            "Until that finishes it can’t find archived conversations or take new pushes, so this conversation may already be archived."
    }
    // With neither explanation usable the result is null, as for a 404 whose body isn't a JSON
    // object.
    return listOfNotNull(refusalText, replayText).joinToString(" ").ifEmpty { null }
}

private fun agoText(ms: Long): String {
    // A timestamp ahead of the local clock gives a negative gap, shown as "0s ago". E.g. 5,400,000
    // ms is 5400 s, "1h 30m ago".
    val s = (ms / 1000).coerceAtLeast(0)
    return when {
        s < 60 -> "${s}s ago"
        s < 3600 -> "${s / 60}m ago"
        s < 86400 -> "${s / 3600}h ${(s % 3600) / 60}m ago"
        else -> "${s / 86400}d ago"
    }
}
