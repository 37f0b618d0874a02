package work.turma.app.vm

import work.turma.app.core.Attachment
import work.turma.app.core.ModelSource
import work.turma.app.core.Runtime
import work.turma.app.core.Verbosity
import work.turma.app.core.bareKey
import work.turma.app.core.tunnelOnlineOf
import work.turma.app.model.AgentInfo
import work.turma.app.model.AgentRow
import work.turma.app.model.DshInfo
import work.turma.app.model.LocalModelInfo
import work.turma.app.model.PanePrompt
import work.turma.app.model.QuestionOption
import work.turma.app.model.SessionInfo
import work.turma.app.model.TailEntry
import work.turma.app.model.TurnStatus

/** The dictation button: ready, listening, or no speech recogniser on this device. */
enum class MicState { IDLE, LISTENING, UNAVAILABLE }

/**
 * One chat as the screen shows it: the transcript [entries] and the live turn from the WebSocket,
 * the session and its host from the fleet, the open question or pane prompt, and the input.
 */
data class ChatUiState(
    val entries: List<TailEntry> = emptyList(),
    /** The text of the turn being written now; empty between turns. */
    val liveText: String = "",
    val liveStatus: TurnStatus? = null,
    val liveAgents: List<AgentRow> = emptyList(),
    val liveConnected: Boolean = false,
    /** The session's model source as the fleet reports it ("" = the subscription). */
    val modelSource: String = "",
    /** A switch of the model source asked for and not yet seen in the fleet. */
    val modelPending: ModelSource.Pending? = null,
    val localModel: LocalModelInfo? = null,
    val dsh: DshInfo? = null,
    /** The models the host's agent offers. */
    val models: List<String> = emptyList(),
    /** Null until the fleet lists the session. */
    val session: SessionInfo? = null,
    val hostLabel: String = "",
    val tunnelOnline: Boolean = false,
    val verbosity: Verbosity = Verbosity.FOLD,
    val question: String = "",
    val questionHeader: String = "",
    val questionIndex: Int = 0,
    val questionTotal: Int = 0,
    val questionOptions: List<String> = emptyList(),
    val questionOptionsRich: List<QuestionOption> = emptyList(),
    val questionMulti: Boolean = false,
    val panePrompt: PanePrompt? = null,
    /** The pane prompt last answered ([panePromptKey]) and when: it stays hidden for [PANE_ANSWER_HOLD_MS]. */
    val paneHold: Pair<String, Long>? = null,
    val draft: String = "",
    val mic: MicState = MicState.IDLE,
    val attachments: List<Attachment> = emptyList(),
    val canAttach: Boolean = false,
) {
    /** Whether the model source may be switched now: a Claude session on a host with a local model,
     *  with no switch under way. */
    fun canSwitchModelSource(): Boolean =
        localModel?.available == true && !Runtime.isDsh(session?.agentType) && modelPending == null

    /** This state with what the fleet says of [host]'s [agent] and [session] (null when absent). */
    fun fromFleet(agent: AgentInfo?, session: SessionInfo?, host: String): ChatUiState {
        val live = session?.session
        val pane = live?.panePrompt?.takeUnless { p ->
            paneHold != null && paneHold.first == panePromptKey(p) && ClockMillis() - paneHold.second < PANE_ANSWER_HOLD_MS
        }
        return copy(
            session = session,
            hostLabel = agent?.device.orEmpty().ifBlank { host.bareKey() },
            tunnelOnline = tunnelOnlineOf(agent),
            localModel = agent?.localModel,
            dsh = agent?.dsh,
            models = agent?.models?.available.orEmpty(),
            canAttach = (agent?.uploadMaxBytes ?: 0L) > 0L,
            question = live?.question.orEmpty(),
            questionHeader = live?.questionHeader.orEmpty(),
            questionIndex = live?.questionIndex ?: 0,
            questionTotal = live?.questionTotal ?: 0,
            questionOptions = live?.questionOptions.orEmpty(),
            questionOptionsRich = live?.questionOptionsRich.orEmpty(),
            questionMulti = live?.questionMulti ?: false,
            panePrompt = pane,
        )
    }
}
