package work.turma.app.core

/** A model-picker decision: the model to save, its class, and other catalog entries. */
data class ModelPick(
    /** The model to save. */
    val model: String,
    /** The model's class. */
    val cls: String,
    /** Other catalog entries related to this pick. */
    val elsewhere: List<String> = emptyList(),
)
