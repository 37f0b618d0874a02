package work.turma.app.core

/** One attached file tracked in MessageBox state. While [status] == UPLOADING it
 * is still being uploaded; on READY it carries [uploadId] to send; on ERROR it
 * carries [error].
 */
data class Attachment(
  val key: String,
  val name: String,
  val size: Long,
  val status: AttachStatus = AttachStatus.UPLOADING,
  val uploadId: String = "",
  val error: String = "",
)
