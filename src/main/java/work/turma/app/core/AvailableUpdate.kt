package work.turma.app.core

/** A newer release is available to install. */
data class AvailableUpdate(val version: String, val downloadUrl: String)
