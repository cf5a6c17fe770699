package com.raldedor.gps

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The logo picker of PROYECTOS and CONFIGURACION: the picked image is saved through
 * BrandingManager off the main thread while logoUploading is on; logoVersion then moves so the
 * bitmap is read again, and logoStatus says how it went.
 */
@Composable
fun rememberLogoPicker(
    logoUploading: MutableState<Boolean>,
    logoVersion: MutableState<Int>,
    logoStatus: MutableState<String?>,
): ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?> {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    return rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        if (uri != null) {
            logoUploading.value = true
            scope.launch {
                val saved = withContext(Dispatchers.IO) { BrandingManager.saveLogoFromUri(context, uri) }
                logoUploading.value = false
                logoVersion.value += 1
                logoStatus.value = if (saved) "Logo guardado." else "No se pudo guardar la imagen como logo."
            }
        }
    }
}
