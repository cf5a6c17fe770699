package com.raldedor.gps

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The report dialog of a project: PDF, Word and Excel. */
@Composable
fun ReportDialog(
    project: Project,
    photos: List<Photo>,
    annotationSets: List<PhotoAnnotationSet>,
    reportProgress: MutableState<Triple<Int, Int, Int>?>,
    reportStatusByProject: MutableState<Map<Int, String>>,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Generar reporte — ${project.name}") },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } }
    )
}
