package work.turma.app.ui

import work.turma.app.vm.ChatViewModel

// Reference to `ChatViewModel::answerPanePrompt`, adapted to drop the returned Job.
internal class AnswerPanePromptRef(private val receiver: ChatViewModel) : (Int) -> Unit {
    /**
     * The returned Job is dropped, so callers can neither cancel nor await it.
     */
    override fun invoke(n: Int) {
        receiver.answerPanePrompt(n)
    }
}
