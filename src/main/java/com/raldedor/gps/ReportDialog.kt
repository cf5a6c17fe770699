package com.raldedor.gps

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp

/**
 * The report dialog of a project: PDF, Word and Excel. A choice closes the dialog and generates
 * the report off the main thread; the project's card shows the progress and the result line.
 */
@Composable
fun ReportDialog(
    project: Project,
    photos: List<Photo>,
    annotationSets: List<PhotoAnnotationSet>,
    reportProgress: MutableState<Triple<Int, Int, Int>?>,
    reportStatusByProject: MutableState<Map<Int, String>>,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val marked = ReportGenerator.photosForReport(project, photos).size
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Generar reporte — ${project.name}") },
        text = {
            Column {
                Text("PDF y Word: ${if (BrandingManager.hasLogo(context)) "el logo, " else ""}los datos del proyecto y $marked foto(s) marcadas para el reporte. Excel: los datos del proyecto y de esas fotos, sin imágenes.", fontSize = 12.sp)
                ReportFormat.entries.forEach { format ->
                    OutlinedButton(
                        onClick = {
                            onDismiss()
                            generateReport(context, format, project, photos, annotationSets, reportProgress, reportStatusByProject)
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text(format.label) }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } }
    )
}
