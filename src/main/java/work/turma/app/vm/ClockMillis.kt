package work.turma.app.vm

/** Production clock — the current wall-clock millis. */
internal object ClockMillis : () -> Long {
    /**
     * Wall-clock time, so it jumps if the device clock is changed.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
