/*
 * Serializable capture status: two flags defaulting to false, plus active, setup and error details
 * that stay null when absent.
 */
package work.turma.app.model

import kotlinx.serialization.Serializable

@Serializable
data class CaptureInfo(
    val available: Boolean = false,
    val transcribe: Boolean = false,
    val active: CaptureActive? = null,
    val setup: CaptureSetup? = null,
    val error: CaptureError? = null,
)
