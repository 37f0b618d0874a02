package work.turma.app.core

/** The lifecycle of one in-flight attachment: uploading, ready (carrying a
 * staged `uploadId` to attach at send), or error.
 */
enum class AttachStatus { UPLOADING, READY, ERROR }
