/*
 * Builds the header of a photo list: a title, a back button, camera and gallery-import buttons,
 * and a count of photos marked for the report. Each instance holds its inputs from construction,
 * and invoke draws the UI from them. The camera and pick actions write into launchers and
 * MutableState objects owned by the caller, so results and dialogs come back through that shared
 * state.
 */
package com.raldedor.gps

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class PhotosPageItem(
    private val activeProjectName: String?,
    private val onBack: () -> Unit,
    private val context: Context,
    private val allPhotos: List<Photo>,
    private val pendingCaptureId: MutableState<Int>,
    private val pendingCaptureFileName: MutableState<String>,
    private val takePictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val pickImagesLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val photos: List<Photo>,
    private val showCameraPermissionDialog: MutableState<Boolean>,
    private val importing: MutableState<Boolean>
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // A null project name falls back to the word "proyecto".
        Text("FOTOGRAFÍAS — ${activeProjectName ?: "proyecto"}", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(12.dp)); Button(onClick = onBack) { Text("← Volver al menú principal") }
        Spacer(Modifier.height(10.dp))
        // remember keeps the same lambda across recompositions until one of the keyed values
        // changes, so the button gets a stable onClick.
        val launchCameraAction = remember(context, allPhotos, pendingCaptureId, pendingCaptureFileName, takePictureLauncher) { {
            launchCamera(context, allPhotos, takePictureLauncher, showCameraPermissionDialog, pendingCaptureId, pendingCaptureFileName)
        } }
        OutlinedButton(onClick = launchCameraAction, modifier = Modifier.fillMaxWidth()) { Text("📷 Abrir cámara") }
        Spacer(Modifier.height(6.dp))
        // Reading importing.value during composition makes this item recompose when importing
        // changes, so the button below is enabled and disabled along with it.
        val importingNow = importing.value
        // ImageOnly limits the picker to images, and the launcher's List<Uri> result type lets
        // several images be chosen at once.
        val pickAction = remember(pickImagesLauncher) { { pickImagesLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) } }
        Button(
            onClick = pickAction, modifier = Modifier.fillMaxWidth(), enabled = !importingNow
        ) { ImportButtonLabel(importing) }
        Spacer(Modifier.height(14.dp))
        // Counts over photos, not allPhotos. With five photos of which three have includeInReport
        // set, the line reads "Fotografías: 5 · En el reporte: 3".
        val includedCount = photos.count { it.includeInReport }
        Text("Fotografías: ${photos.size} · En el reporte: $includedCount", fontWeight = FontWeight.Bold)
        Text(
            "Marca o desmarca la casilla de cada foto para elegir cuáles van al reporte fotográfico (PDF/Word). Todas las exportaciones SIG siguen llevando todas las fotos, sin importar esta casilla.",
            fontSize = 11.sp
        )
        Spacer(Modifier.height(8.dp))
    }
}
