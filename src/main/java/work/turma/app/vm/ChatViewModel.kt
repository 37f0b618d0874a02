package work.turma.app.vm

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody
import work.turma.app.AppContainer
import work.turma.app.TurmaApplication
import work.turma.app.core.AttachStatus
import work.turma.app.core.Attachment
import work.turma.app.core.ModelSource
import work.turma.app.core.Verbosity
import work.turma.app.model.PanePrompt
import work.turma.app.net.HubClient
import work.turma.app.net.InputRequest
import work.turma.app.net.LiveTail
import work.turma.app.net.ModeRequest
import work.turma.app.net.ModelRequest
import work.turma.app.net.PanePromptAnswer
import work.turma.app.net.hubErrorMessage

/**
 * How long an answered pane prompt stays hidden while the hub catches up: forty-five seconds.
 */
const val PANE_ANSWER_HOLD_MS = 45_000L

/**
 * Identity of a prompt across snapshots: its id, or its prompt and detail when the id is empty.
 */
fun panePromptKey(p: PanePrompt): String = p.id.ifEmpty { p.prompt + "\u0000" + p.detail }

/**
 * One chat: session [sessionId] on agent [host]. The fleet gives the session, its host and its
 * open question; the live tail gives the transcript and the turn being written. The actions go to
 * the hub and report in [messages].
 */
class ChatViewModel(app: Application, val host: String, val sessionId: String) : AndroidViewModel(app) {
    internal val container: AppContainer = (app as TurmaApplication).container
    internal val client: HubClient get() = container.client

    internal val _state = MutableStateFlow(ChatUiState(
        mic = if (SpeechRecognizer.isRecognitionAvailable(app)) MicState.IDLE else MicState.UNAVAILABLE,
    ))
    val state: StateFlow<ChatUiState> = _state.asStateFlow()

    internal val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    /** One-line results of the actions, for a toast. */
    val messages: SharedFlow<String> = _messages

    /** The model-source switch asked for and not yet settled by the fleet. */
    internal val modelSwitch = MutableStateFlow<ModelSource.Pending?>(null)

    /** When the live stream last sent a frame. */
    internal var lastFrameAt = 0L

    /** Whether the live stream sends this session's turns (not only its seed). */
    internal var liveArmed = false

    private var memoExpiry: Job? = null
    private var recognizer: SpeechRecognizer? = null

    init {
        container.fleet.start()
        viewModelScope.launch { container.fleet.state.collect(FleetCollector(this@ChatViewModel)) }
        viewModelScope.launch {
            container.fleet.state
                .map { f -> f.agents.firstOrNull { it.key == host }?.sessions?.firstOrNull { it.id == sessionId }?.modelSource.orEmpty() }
                .distinctUntilChanged()
                .collect(ModelSourceCollector(this@ChatViewModel))
        }
        viewModelScope.launch { modelSwitch.collect(PendingCollector(this@ChatViewModel)) }
        viewModelScope.launch { LiveTail(client, container.config).stream(host, sessionId).collect(LiveEventCollector(this@ChatViewModel)) }
    }

    internal fun now(): Long = ClockMillis()

    /** Drops [p] when its minute is up; a newer memo (or none) cancels the wait for the old one. */
    internal fun armMemoExpiry(p: ModelSource.Pending?) {
        memoExpiry?.cancel()
        memoExpiry = p?.let { viewModelScope.launch { expireMemo(it) } }
    }

    fun setDraft(text: String) = _state.update { it.copy(draft = text) }

    /** Sends the draft with the attachments that finished uploading; both are cleared at once and
     *  the draft comes back if the hub refuses it. */
    fun submitDraft() {
        val s = _state.value
        val text = s.draft.trim()
        val uploads = s.attachments.filter { it.status == AttachStatus.READY }.map { it.uploadId }
        if (text.isEmpty() && uploads.isEmpty()) return
        _state.update { it.copy(draft = "", attachments = emptyList()) }
        viewModelScope.launch {
            runCatching { client.api.sendInput(host, sessionId, InputRequest(text, uploads.ifEmpty { null })) }
                .onFailure { e ->
                    _state.update { if (it.draft.isEmpty()) it.copy(draft = text) else it }
                    _messages.tryEmit("✗ ${hubErrorMessage(e) ?: "could not send"}")
                }
        }
    }

    /** Uploads [uris] to the host, each listed at once and marked ready (or failed) when done. */
    fun attach(uris: List<Uri>) {
        for (uri in uris) {
            val att = Attachment(key = uri.toString(), name = displayName(uri), size = 0L)
            _state.update { it.copy(attachments = it.attachments.filter { a -> a.key != att.key } + att) }
            viewModelScope.launch {
                val result = runCatching {
                    val bytes = withContext(Dispatchers.IO) { readUploadBytes(uri) }
                    bytes.size.toLong() to client.api.upload(host, att.name, bytes.toRequestBody()).uploadId
                }
                // Only the entry still listed is updated, so one removed meanwhile stays removed.
                _state.update { s ->
                    s.copy(attachments = s.attachments.map { a ->
                        if (a.key != att.key) a
                        else result.fold(
                            { (size, id) -> a.copy(size = size, status = AttachStatus.READY, uploadId = id) },
                            { e -> a.copy(status = AttachStatus.ERROR, error = hubErrorMessage(e) ?: e.message ?: "upload failed") },
                        )
                    })
                }
            }
        }
    }

    fun removeAttachment(key: String) = _state.update { s -> s.copy(attachments = s.attachments.filter { it.key != key }) }

    /** Interrupts the turn the agent is on. */
    fun stop() {
        viewModelScope.launch {
            runCatching { client.api.interruptSession(host, sessionId) }
                .onFailure { _messages.tryEmit("✗ ${hubErrorMessage(it) ?: "could not stop"}") }
        }
    }

    /** Kills the session. It runs on the app's scope, as the screen is left at once. */
    fun kill() {
        container.appScope.launch {
            runCatching { killSession() }
                .onSuccess { container.fleet.nudge() }
                .onFailure { _messages.tryEmit("✗ ${hubErrorMessage(it) ?: "could not kill the session"}") }
        }
    }

    fun setModel(model: String): Job = change("model set to $model") { client.api.setModel(host, sessionId, ModelRequest(model)) }

    fun setMode(mode: String): Job = change("permission mode set to $mode") { client.api.setMode(host, sessionId, ModeRequest(mode)) }

    fun setModelSource(source: String): Job = viewModelScope.launch { runModelSwitch(source) }

    fun setVerbosity(v: Verbosity) = _state.update { it.copy(verbosity = v) }

    /** Answers the open question with option [i]. */
    fun answerOption(i: Int) = answer(listOf(i))

    /** Answers the open question with the options [picks], in the order listed. */
    fun answerMulti(picks: List<Int>) = answer(picks.sorted())

    private fun answer(picks: List<Int>) {
        val s = _state.value
        val labels = s.questionOptionsRich.map { it.label }.ifEmpty { s.questionOptions }
        val text = picks.mapNotNull { labels.getOrNull(it) }.joinToString(", ")
        if (text.isEmpty()) return
        _state.update { it.copy(question = "") }
        change(null) { client.api.sendInput(host, sessionId, InputRequest(text)) }
    }

    /** Picks option [n] of the open pane prompt, which stays hidden while the hub catches up. */
    fun answerPanePrompt(n: Int): Job {
        val p = _state.value.panePrompt
        if (p != null) _state.update { it.copy(panePrompt = null, paneHold = panePromptKey(p) to now()) }
        return change(null) { client.api.answerPanePrompt(host, sessionId, PanePromptAnswer(n, p?.id?.ifEmpty { null })) }
    }

    /** Starts listening; what is heard is added to the draft. */
    fun startDictation() {
        val app = getApplication<Application>()
        if (!SpeechRecognizer.isRecognitionAvailable(app)) {
            _state.update { it.copy(mic = MicState.UNAVAILABLE) }
            return
        }
        val r = recognizer ?: SpeechRecognizer.createSpeechRecognizer(app).also { recognizer = it }
        r.setRecognitionListener(object : RecognitionListener {
            override fun onResults(results: Bundle?) {
                val heard = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
                _state.update { it.copy(mic = MicState.IDLE, draft = listOf(it.draft.trimEnd(), heard).filter { t -> t.isNotEmpty() }.joinToString(" ")) }
            }

            override fun onError(error: Int) {
                _state.update { it.copy(mic = MicState.IDLE) }
                if (error != SpeechRecognizer.ERROR_NO_MATCH) _messages.tryEmit("✗ dictation failed ($error)")
            }

            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        r.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM))
        _state.update { it.copy(mic = MicState.LISTENING) }
    }

    /** Stops listening; what was heard so far still arrives. */
    fun stopDictation() {
        recognizer?.stopListening()
        _state.update { it.copy(mic = if (it.mic == MicState.LISTENING) MicState.IDLE else it.mic) }
    }

    override fun onCleared() {
        recognizer?.destroy()
    }

    /** Runs [call]; says [done] when it went through (nothing when null) and why when it did not,
     *  and reads the fleet again. */
    private fun change(done: String?, call: suspend () -> Unit): Job = viewModelScope.launch {
        runCatching { call() }
            .onSuccess {
                done?.let { _messages.tryEmit("✓ $it") }
                container.fleet.nudge()
            }
            .onFailure { _messages.tryEmit("✗ ${hubErrorMessage(it) ?: it.message ?: "the hub refused"}") }
    }

    private fun displayName(uri: Uri): String = runCatching {
        getApplication<Application>().contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
    }.getOrNull() ?: uri.lastPathSegment ?: "file"
}
