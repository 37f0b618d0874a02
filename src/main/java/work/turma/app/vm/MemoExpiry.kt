package work.turma.app.vm

import kotlinx.coroutines.delay

import work.turma.app.core.ModelSource

// Drops the switch memo a minute after it was made, unless it has been replaced meanwhile.
internal suspend fun ChatViewModel.expireMemo(pending: ModelSource.Pending) {
    val remaining = ModelSource.MEMO_MS - (System.currentTimeMillis() - pending.at)
    if (remaining > 0) delay(remaining)
    // Compare-and-set clears only this exact memo, so a newer one survives.
    modelSwitch.compareAndSet(pending, null)
}
