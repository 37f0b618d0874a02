package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * Snapshot dei limiti d'uso.
 *
 * Tutti i campi hanno un valore di default, quindi possono mancare nei dati ricevuti.
 */
@Serializable
data class LimitsInfo(
    val fiveHour: LimitWindow? = null,
    val sevenDay: LimitWindow? = null,
    val capturedAt: Long = 0L,
    val source: String = "",
)
