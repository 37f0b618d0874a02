package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * One block of a transcript entry, polymorphic on "t" (see [turmaJson]). A kind this app does not
 * know decodes as [UnknownBlock] instead of failing the entry.
 */
@Serializable
sealed class Block
