package com.raldedor.gps

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

/** Authority of the FileProvider declared in the manifest (res/xml/file_paths). */
private const val FILE_PROVIDER_AUTHORITY = "com.raldedor.gps.fileprovider"

/**
 * Starts a camera capture into a new file of the photos folder. Without the camera permission it
 * only raises showCameraPermissionDialog. The id and file name are kept in the pending states, so
 * the launcher's result callback knows which photo to create when the picture is taken.
 */
fun launchCamera(
    context: Context,
    allPhotos: List<Photo>,
    takePictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    showCameraPermissionDialog: MutableState<Boolean>,
    pendingCaptureId: MutableState<Int>,
    pendingCaptureFileName: MutableState<String>,
) {
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED
    if (!granted) {
        showCameraPermissionDialog.value = true
        return
    }
    // Ids come from every photo, not only the active project's, so they stay unique.
    val id = (allPhotos.maxOfOrNull { it.id } ?: 0) + 1
    val fileName = PhotoFileManager.newFileName(id)
    val file = PhotoFileManager.file(context, fileName)
    file.parentFile?.mkdirs()
    val uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file)
    pendingCaptureId.value = id
    pendingCaptureFileName.value = fileName
    takePictureLauncher.launch(uri)
}
