package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * What the session's pane shows now: the last transcript entries ([tail]), whether the pane is
 * busy, the open [question] (empty for none) and an open [panePrompt].
 *
 * A question comes with its [questionHeader], its place among the questions asked together
 * ([questionIndex] of [questionTotal], 0 when alone), its options (plain [questionOptions] from
 * older agents, [questionOptionsRich] with descriptions from newer ones) and whether several
 * options may be picked ([questionMulti]).
 */
@Serializable
data class LiveSession(
    val tail: List<TailEntry> = emptyList(),
    val paneBusy: Boolean = false,
    val question: String = "",
    val questionHeader: String = "",
    val questionIndex: Int = 0,
    val questionTotal: Int = 0,
    val questionOptions: List<String> = emptyList(),
    val questionOptionsRich: List<QuestionOption> = emptyList(),
    val questionMulti: Boolean = false,
    val panePrompt: PanePrompt? = null,
)
