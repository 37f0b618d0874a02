package work.turma.app.vm

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel

// Reads through the ContentResolver: a content URI need not have a real file path.
internal fun AndroidViewModel.readUploadBytes(uri: Uri): ByteArray =
    getApplication<Application>().contentResolver.openInputStream(uri)?.use { it.readBytes() }
        ?: error("can't read the file")
