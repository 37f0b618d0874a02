package work.turma.app.ui

import androidx.compose.runtime.MutableState
import kotlin.reflect.KProperty

/**
 * A user-editable draft that follows the server's value until edited.
 *
 * [send] records the exact value handed to the channel and the sequence it
 * was sent after, and [stored] decides whether a frame has caught up. Catching
 * up means equal to what was sent.
 */
class Draft(
    private val draft: MutableState<String>,
    private val edited: MutableState<Boolean>,
    private val sent: MutableState<String?>,
    private val sentAfter: MutableState<Int>,
) {
    operator fun getValue(thisRef: Any?, property: KProperty<*>): String = draft.value

    /** Every user edit. Not reachable from [follow] or [stored]. */
    operator fun setValue(thisRef: Any?, property: KProperty<*>, v: String) {
        draft.value = v
        edited.value = true
    }

    /** Adopt the server's value while the user is not editing. */
    fun follow(remote: String) {
        if (!edited.value) draft.value = remote
    }

    /** Record what is going on the channel, and the sequence to outrun. */
    fun send(lastSeq: Int) {
        sent.value = draft.value
        sentAfter.value = lastSeq
    }

    /**
     * Whether a frame holds the draft.
     *
     * A frame known older than the send cannot hold it, so it neither adopts
     * nor clears. A newer frame spends the pending send; if the draft still
     * equals what was sent, the frame's value is adopted and the edit cleared.
     */
    fun stored(v: String?, seq: Int): Boolean {
        // After send(7), frame 7 keeps the send pending and frame 8 spends it.
        if (seq <= sentAfter.value) return !edited.value
        val sentValue = sent.value ?: return !edited.value
        // The pending send is spent before comparing, so a mismatched newer frame still uses it
        // up. Later frames then take the no-send path.
        sent.value = null
        // The user edited again after sending, so the newer edit is kept.
        if (draft.value != sentValue) return false
        // A null frame value leaves the draft as sent.
        if (v != null) draft.value = v
        edited.value = false
        return true
    }
}
