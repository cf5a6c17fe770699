/*
 * Renders one project's card inside a Compose column: a header with the name and an edit action,
 * the optional descriptive fields, counts of the project's waypoints, tracks, polygons and photos,
 * and a stack of action buttons. The class keeps no state of its own. Each button hands the
 * project, the lists and the caller's MutableState holders to top-level actions. Export and report
 * status maps are keyed by project id. reportProgress carries a triple of (project id, done,
 * total), so only the card whose id matches shows the progress bar and hides its finished report
 * status.
 */
package com.raldedor.gps

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The waypoint, track, polygon and photo lists may hold items of any project, because every count
 * below filters them by projectId. The form states are only passed through to the edit action.
 */
class ProjectCardContent(
    private val project: Project,
    private val waypoints: List<Waypoint>,
    private val tracks: List<Track>,
    private val polygons: List<Polygon>,
    private val photos: List<Photo>,
    private val viewingPhotosForProjectId: MutableState<Int?>,
    private val activeProjectId: Int?,
    private val onSetActive: (Int?) -> Unit,
    private val context: Context,
    private val projects: List<Project>,
    private val reportDialogForProjectId: MutableState<Int?>,
    private val editingProjectId: MutableState<Int?>,
    private val formName: MutableState<String>,
    private val formPromovente: MutableState<String>,
    private val formUbicacion: MutableState<String>,
    private val formMunicipio: MutableState<String>,
    private val formEstado: MutableState<String>,
    private val formTipo: MutableState<String>,
    private val formObservaciones: MutableState<String>,
    private val formFolio: MutableState<String>,
    private val formResponsable: MutableState<String>,
    private val showForm: MutableState<Boolean>,
    private val exportStatusByProject: MutableState<Map<Int, String>>,
    private val reportProgress: MutableState<Triple<Int, Int, Int>?>,
    private val reportStatusByProject: MutableState<Map<Int, String>>,
    private val projectDeleteConfirmId: MutableState<Int?>
) {
    @Composable
    fun ColumnScope.Content() {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(project.name, fontWeight = FontWeight.Bold)
                // A new OpenEditFormAction is built on each click and invoked at once with the
                // card's project and the shared form states.
                TextButton(onClick = {
                    OpenEditFormAction(
                        project, editingProjectId, formName, formPromovente,
                        formUbicacion, formMunicipio, formEstado, formTipo,
                        formObservaciones, formFolio, formResponsable, showForm
                    )()
                }) { Text("Editar", fontSize = 12.sp) }
            }

            // isNotBlank also hides fields that hold only whitespace, so such values never produce
            // an empty labelled line.
            if (project.promovente.isNotBlank()) {
                Text("Promovente: ${project.promovente}")
            }
            if (project.ubicacion.isNotBlank()) {
                Text("Ubicación: ${project.ubicacion}")
            }
            // For example, a municipio of A with a blank estado prints just A, while A and B print
            // as A, B.
            if (project.municipio.isNotBlank() || project.estado.isNotBlank()) {
                // The separator only appears when both parts have content
                Text(
                    project.municipio +
                        (if (project.municipio.isNotBlank() && project.estado.isNotBlank()) ", " else "") +
                        project.estado
                )
            }
            if (project.tipo.isNotBlank()) {
                Text("Tipo: ${project.tipo}")
            }
            if (project.observaciones.isNotBlank()) {
                Text("Observaciones: ${project.observaciones}")
            }

            androidx.compose.foundation.layout.Spacer(Modifier.height(4.dp))
            // Each count walks the full list on every recomposition, and only items whose
            // projectId equals this card's id are counted.
            val wpCount = waypoints.count { it.projectId == project.id }
            val trackCount = tracks.count { it.projectId == project.id }
            val polyCount = polygons.count { it.projectId == project.id }
            val photoCount = photos.count { it.projectId == project.id }
            Text(
                "Waypoints: $wpCount · Tracks: $trackCount · Polígonos: $polyCount · Fotos: $photoCount",
                fontSize = 12.sp
            )
            Text("Creado: ${formatTimestamp(project.createdAt)}", fontSize = 12.sp)

            androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
            Button(
                onClick = { openPhotos(project, viewingPhotosForProjectId) },
                modifier = Modifier.fillMaxWidth()
            ) {
                photoButtonContent(photos, project)
            }
            androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
            // Shows an outlined button to make this project active when it is not already active,
            // and a filled button to clear it when it is.
            if (activeProjectId != project.id) {
                OutlinedButton(
                    onClick = { setActiveProject(onSetActive, project) },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Activar proyecto (registrar en este)", fontSize = 12.sp) }
            } else {
                Button(
                    onClick = { clearActiveProject(onSetActive) },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Quitar activo", fontSize = 12.sp) }
            }
            androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
            // exportProject receives every list, the full project list and the status map, so it
            // can look up or record this project's export result by id.
            FeedbackOutlinedButton(
                onClick = {
                    exportProject(
                        project, waypoints, tracks, polygons, photos,
                        context, projects, exportStatusByProject
                    )
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Exportar proyecto (ZIP)", fontSize = 12.sp) }

            // Export feedback appears only once the status map holds an entry for this project id.
            // Reading .value lets the card recompose when the map is replaced.
            exportStatusByProject.value[project.id]?.let { status ->
                androidx.compose.foundation.layout.Spacer(Modifier.height(4.dp))
                Text(status, fontSize = 12.sp)
            }
            androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
            // activeId is null when no report is in progress, so isRunning is false and the button
            // stays enabled. Only the card whose report is running gets a disabled button.
            val activeId = reportProgress.value?.first
            val isRunning = activeId == project.id
            OutlinedButton(
                onClick = { openReportDialog(project, reportDialogForProjectId) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isRunning
            ) {
                Text("Generar Word / Excel", fontSize = 12.sp)
            }
            // For example, done 3 of total 4 gives 0.75. A total of 0 is raised to 1 to avoid
            // dividing by zero, and coerceIn caps done above total at 1.
            reportProgress.value
                ?.takeIf { it.first == project.id }
                ?.let { (_, done, total) ->
                    val fraction = (done.toFloat() / total.coerceAtLeast(1))
                        .coerceIn(0f, 1f)
                    androidx.compose.foundation.layout.Spacer(Modifier.height(6.dp))
                    LinearProgressIndicator(
                        progress = fraction,
                        modifier = Modifier.fillMaxWidth()
                    )
                    androidx.compose.foundation.layout.Spacer(Modifier.height(4.dp))
                    Text(
                        "Generando documento... $done/$total",
                        fontSize = 12.sp
                    )
                }
            // The stored report status is held back while this project's report is still running,
            // so the progress bar and the final status never show together.
            reportStatusByProject.value[project.id]
                ?.takeIf { reportProgress.value?.first != project.id }
                ?.let { status ->
                    androidx.compose.foundation.layout.Spacer(Modifier.height(4.dp))
                    Text(status, fontSize = 12.sp)
                }
            androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
            // Deletion goes through confirmDelete with the shared confirmation id holder rather
            // than acting on the project directly here.
            OutlinedButton(
                onClick = { confirmDelete(project, projectDeleteConfirmId) },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Eliminar proyecto", fontSize = 12.sp) }
        }
    }
}
