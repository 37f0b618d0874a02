package work.turma.app.data

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow

/** What the operator typed to each session and has not sent yet, kept while the app runs. */
class SessionDrafts {
    private val drafts = ConcurrentHashMap<String, MutableStateFlow<String>>()

    /** The draft for [session] on [host], empty at first. */
    fun of(host: String, session: String): MutableStateFlow<String> = drafts.getOrPut("$host/$session") { MutableStateFlow("") }
}
