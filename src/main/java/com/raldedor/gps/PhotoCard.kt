package com.raldedor.gps

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/** Label used for a photo that has no title. */
fun defaultPhotoLabel(id: Int): String = "Foto $id"

/**
 * Content of one photo's card in the list: thumbnail, title, position, time, project and the
 * include-in-report checkbox. The checkbox writes through onUpdate; the rest only reads.
 */
@Composable
internal fun PhotosPageCardContent(
    photo: Photo,
    onUpdate: (Photo) -> Unit,
    bitmap: Bitmap?,
    hasGps: Boolean,
    projects: List<Project>,
    autoTitled: Boolean,
) {
    Row(
        modifier = Modifier.padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Without a decoded bitmap a grey box keeps the 72 dp slot, so the text column stays aligned
        // from card to card.
        if (bitmap != null) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = photo.title.ifBlank { defaultPhotoLabel(photo.id) },
                modifier = Modifier.size(72.dp).clip(RoundedCornerShape(6.dp)),
                contentScale = ContentScale.Crop,
            )
        } else {
            Box(
                modifier = Modifier.size(72.dp).clip(RoundedCornerShape(6.dp)).background(Color.LightGray),
                contentAlignment = Alignment.Center,
            ) {
                Text("Sin vista previa", fontSize = 10.sp, color = Color.DarkGray, textAlign = TextAlign.Center)
            }
        }
        Column(modifier = Modifier.weight(1f)) {
            // A title the photo got together with its position is shown bold; a blank title falls
            // back to the numbered label in grey.
            if (photo.title.isBlank()) {
                Text(defaultPhotoLabel(photo.id), color = Color.Gray)
            } else {
                Text(photo.title, fontWeight = if (autoTitled) FontWeight.Bold else FontWeight.Medium)
            }
            // hasGps means both coordinates are present, so the !! cannot fail.
            if (hasGps) {
                Text(
                    "📍 ${String.format(Locale.US, "%.6f", photo.latitude!!)}, ${String.format(Locale.US, "%.6f", photo.longitude!!)}",
                    fontSize = 12.sp,
                )
            } else {
                Text("Sin ubicación GPS", fontSize = 12.sp, color = Color.Gray)
            }
            Text(formatTimestamp(photo.timestamp), fontSize = 12.sp)
            // A missing projectId, or an id with no matching project, shows as unassigned.
            val projectName = projects.find { it.id == photo.projectId }?.name ?: "sin asignar"
            Text("Proyecto: $projectName", fontSize = 12.sp)
            val onToggle = remember(onUpdate, photo) { IncludeToggleAction(onUpdate, photo) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = photo.includeInReport, onCheckedChange = onToggle)
                Text("Incluir en el reporte", fontSize = 12.sp)
            }
        }
    }
}

/** Label of a project's photos button, with the count of that project's photos. */
@Composable
internal fun photoButtonContent(photos: List<Photo>, project: Project) {
    val count = photos.count { it.projectId == project.id }
    Text("📷 Fotografías ($count)")
}
