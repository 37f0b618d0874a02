/*
 * Defines the response model that kotlinx.serialization decodes into one AgentsResponse, holding
 * the agent list, a ticket queue, retired usage and many string-keyed maps of per-key settings.
 * Every property has a default, so a payload that leaves out a key still decodes, giving zero, an
 * empty list or map, or a fresh ModelPolicy. The last eight maps are decoded by the custom
 * serializer classes named on each field instead of the generated ones.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * Because every parameter has a default, AgentsResponse() with no arguments is a valid empty
 * value. kotlinx.serialization does not require any of these keys, and under default Json settings
 * it leaves out properties equal to their defaults when encoding.
 */
@Serializable
data class AgentsResponse(
    val now: Long = 0,
    val agents: List<AgentInfo> = emptyList(),
    val ticketAgents: Map<String, TicketAgentPin> = emptyMap(),
    val autoStartOrgs: Map<String, Boolean> = emptyMap(),
    val autoMergeOrgs: Map<String, Boolean> = emptyMap(),
    val ticketModels: Map<String, TicketModelPin> = emptyMap(),
    val modelPolicy: ModelPolicy = ModelPolicy(),
    val ticketRuntimes: Map<String, TicketRuntimePin> = emptyMap(),
    val ticketPlatforms: Map<String, TicketPlatformPin> = emptyMap(),
    val orgColors: Map<String, Int> = emptyMap(),
    val ticketQueue: List<QueuedTicket> = emptyList(),
    val retiredUsage: List<AgentInfo> = emptyList(),
    // Defaults to true when the field is absent.
    val pushEnabled: Boolean = true,
    val ticketTriageActions: Map<String, TriageActionPin> = emptyMap(),
    val triagePolicies: Map<String, TriagePolicy> = emptyMap(),
    val epicRuns: Map<String, EpicRun> = emptyMap(),
    val epicBuilders: Map<String, EpicBuilder> = emptyMap(),
    // The remaining sections are read with lenient serializers.
    @Serializable(with = LenientBriefsSerializer::class)
    val dailyBriefs: Map<String, List<DailyBrief>> = emptyMap(),
    @Serializable(with = LenientSchedulesSerializer::class)
    val dailyBriefSchedules: Map<String, DailyBriefSchedule> = emptyMap(),
    @Serializable(with = LenientMeetingsSerializer::class)
    val meetingProposals: Map<String, List<Meeting>> = emptyMap(),
    @Serializable(with = LenientMeetingLabelsSerializer::class)
    val meetingLabels: Map<String, MeetingLabel> = emptyMap(),
    @Serializable(with = LenientLabelMissesSerializer::class)
    val meetingLabelMisses: Map<String, MeetingLabelMiss> = emptyMap(),
    @Serializable(with = LenientMeetingFocusSerializer::class)
    val meetingFocus: Map<String, MeetingFocus> = emptyMap(),
    @Serializable(with = LenientHolidaySettingsSerializer::class)
    val holidaySettings: Map<String, HolidaySettings> = emptyMap(),
    @Serializable(with = LenientHolidayCatalogSerializer::class)
    val holidayCatalog: Map<String, HolidayCountry> = emptyMap(),
)
