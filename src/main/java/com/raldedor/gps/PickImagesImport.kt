/*
 * Imports picked images one URI at a time: each image is copied into app storage, its EXIF is
 * read, and a Photo is built and passed to onAdd on the main thread. The id counter is shared by
 * reference, so the caller sees every increment, and each URI uses the next id in turn. When all
 * URIs are done, the importing flag is cleared on the main thread.
 */
package com.raldedor.gps

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importPickedImages(
    uris: List<Uri>,
    nextId: Ref.IntRef,
    context: Context,
    activeProjectId: Int?,
    onAdd: (Photo) -> Unit,
    importing: MutableState<Boolean>,
) {
    uris.forEach { uri ->
        val newFileName = PhotoFileManager.newFileName(nextId.element)
        // A null result means nothing is added for this URI.
        val copiedFileName = PhotoFileManager.copyFromUri(context, uri, newFileName)
        if (copiedFileName != null) {
            val exif = PhotoFileManager.readExif(PhotoFileManager.file(context, copiedFileName).absolutePath)
            // Both coordinates are needed; if either is missing, captureMethod and gpsOrigin stay
            // empty.
            val hasGps = exif.latitude != null && exif.longitude != null
            val originalName = PhotoFileManager.originalDisplayName(context, uri)
            val photo = Photo(
                id = nextId.element,
                fileName = copiedFileName,
                title = originalName.ifBlank { defaultPhotoLabel(nextId.element) },
                latitude = exif.latitude,
                longitude = exif.longitude,
                altitude = exif.altitude,
                source = "Galer\u00eda",
                captureMethod = if (hasGps) "EXIF" else "",
                gpsOrigin = if (hasGps) "EXIF" else "",
                timestamp = exif.timestamp ?: System.currentTimeMillis(),
                projectId = activeProjectId,
                originalFileName = originalName,
            )
            // onAdd is always invoked on the main dispatcher, once for each copied photo.
            withContext(Dispatchers.Main) { onAdd(photo) }
        }
        // The id advances even when the copy fails
        nextId.element += 1
    }
    // This line runs after every URI has been processed; with an empty list it runs at once.
    withContext(Dispatchers.Main) { importing.value = false }
}
