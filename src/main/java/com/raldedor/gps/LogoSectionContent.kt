/*
 * Draws the logo settings card from a bitmap and shared states it does not own. The bitmap being
 * present decides the layout. With a logo it shows a preview plus replace and delete buttons, and
 * without one it shows a hint and a single upload button. Both branches launch the same image-only
 * media picker through the injected launcher, and every button is disabled while the upload flag
 * is true. Deleting here only raises the confirm flag, leaving the actual removal to the prompt's
 * delete action, and any status message is shown beneath.
 */
package com.raldedor.gps

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Sección del logo (reemplazar/borrar).
internal class LogoSectionContent(
    private val logoBitmap: Bitmap?,
    private val pickLogoLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val logoUploading: MutableState<Boolean>,
    private val logoDeleteConfirm: MutableState<Boolean>,
    private val logoStatus: MutableState<String?>
) {
    /**
     * The scope parameter is accepted but the content is laid out in its own padded column.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
    Column(Modifier.padding(16.dp)) {
        Text("LOGO DE LA CONSULTORÍA", fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text("Aparece automáticamente en el encabezado de los informes PDF y Word (columna izquierda).", fontSize = 12.sp)
        Spacer(Modifier.height(10.dp))
        // A null bitmap means no logo is shown, so the empty-state branch below offers a first
        // upload instead.
        if (logoBitmap != null) {
            Image(bitmap = logoBitmap.asImageBitmap(), contentDescription = null,
                modifier = Modifier.height(64.dp).clip(RoundedCornerShape(6.dp)),
                contentScale = ContentScale.Fit)
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // The label composable receives the upload flag so it can reflect progress while
                // the button is disabled.
                OutlinedButton(onClick = { pickLogoLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    enabled = !logoUploading.value) { LogoReplaceLabel(logoUploading) }
                Spacer(Modifier.width(8.dp))
                // This button only opens the confirmation; the logo itself is removed by the
                // delete action once the user confirms.
                OutlinedButton(onClick = { logoDeleteConfirm.value = true },
                    enabled = !logoUploading.value) { Text("Borrar", fontSize = 12.sp) }
            }
        } else {
            Text("Todavía no has subido ningún logo. Sube un PNG o JPG (idealmente con fondo transparente).", fontSize = 12.sp)
            Spacer(Modifier.height(10.dp))
            // Same picker request as the replace button, so first upload and replacement share one
            // result path through the launcher.
            Button(onClick = { pickLogoLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                enabled = !logoUploading.value) { LogoUploadLabel(logoUploading) }
        }
        if (logoStatus.value != null) {
            Spacer(Modifier.height(8.dp))
            // The elvis fallback is needed because the value is read again through the state
            // getter, which Kotlin cannot smart-cast after the null check.
            Text(logoStatus.value ?: "", fontSize = 12.sp)
        }
    }
    }
}
