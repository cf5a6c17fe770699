/*
 * Shows either one project's photos (PhotosPage) or the project list with its header form, cards
 * and dialogs. The page owns the form fields, logo state and per-project status maps, and passes
 * the same holders to both the header and every card, so a card can fill the form that the header
 * shows. The delete and report dialogs open when a card stores a project id in their holder. They
 * close by setting that holder back to null, and they show nothing when the id matches no project.
 */
package com.raldedor.gps

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * PROYECTOS: the header and form (ProjectsPageItem), one card per project (ProjectCardContent),
 * the delete confirmation and the report dialog; "Fotografías" swaps the page for that project's
 * photos (PhotosPage). Every list and save goes through AppShell's callbacks.
 */
@Composable
fun ProjectsPage(
    gps: GpsData,
    projects: List<Project>,
    waypoints: List<Waypoint>,
    tracks: List<Track>,
    polygons: List<Polygon>,
    photos: List<Photo>,
    activeProjectId: Int?,
    onBack: () -> Unit,
    onSaveProject: (Project) -> Unit,
    onSetActive: (Int?) -> Unit,
    onDeleteProject: (Int) -> Unit,
    onSavePhoto: (Photo) -> Unit,
    onDeletePhoto: (Int) -> Unit,
    annotationSets: List<PhotoAnnotationSet>,
    help: @Composable () -> Unit,
    onSaveAnnotations: (PhotoAnnotationSet) -> Unit,
) {
    // Used to load the logo and passed on to the header and to every card.
    val context = LocalContext.current
    // The one form shared by "+ NUEVO PROYECTO" and every card's "Editar".
    val showForm = remember { mutableStateOf(false) }
    // Nullable id holder shared by the form and the cards, alongside the form fields below.
    val editingProjectId = remember { mutableStateOf<Int?>(null) }
    val formName = remember { mutableStateOf("") }
    val formPromovente = remember { mutableStateOf("") }
    val formUbicacion = remember { mutableStateOf("") }
    val formMunicipio = remember { mutableStateOf("") }
    val formEstado = remember { mutableStateOf("") }
    val formTipo = remember { mutableStateOf("") }
    val formFolio = remember { mutableStateOf("") }
    val formResponsable = remember { mutableStateOf("") }
    val formObservaciones = remember { mutableStateOf("") }
    // The logo card: the bitmap is read again whenever logoVersion moves.
    val logoUploading = remember { mutableStateOf(false) }
    val logoDeleteConfirm = remember { mutableStateOf(false) }
    val logoStatus = remember { mutableStateOf<String?>(null) }
    val logoVersion = remember { mutableStateOf(0) }
    // Without a bump to logoVersion, the remembered bitmap is kept across recompositions, so a
    // logo change on disk stays unseen.
    val logoBitmap = remember(logoVersion.value) { BrandingManager.loadLogoBitmap(context) }
    // The picker receives the upload flag, version and status holders so it can report its result
    // back into this page's state.
    val pickLogoLauncher = rememberLogoPicker(logoUploading, logoVersion, logoStatus)
    // rememberSaveable keeps the photos view open across activity recreation, while the other
    // holders here reset.
    val viewingPhotosForProjectId = rememberSaveable { mutableStateOf<Int?>(null) }
    val reportDialogForProjectId = remember { mutableStateOf<Int?>(null) }
    val projectDeleteConfirmId = remember { mutableStateOf<Int?>(null) }
    // Status text is keyed by project id so each card shows only its own export and report
    // results.
    val exportStatusByProject = remember { mutableStateOf<Map<Int, String>>(emptyMap()) }
    // Shared by every card and the report dialog, so report progress stays visible when the dialog
    // is reopened.
    val reportProgress = remember { mutableStateOf<Triple<Int, Int, Int>?>(null) }
    val reportStatusByProject = remember { mutableStateOf<Map<Int, String>>(emptyMap()) }

    // A null id, or the id of a deleted project, finds nothing and the list is shown.
    val photosProject = projects.firstOrNull { it.id == viewingPhotosForProjectId.value }
    if (photosProject != null) {
        PhotosPage(
            gps, photosProject, projects, photos, activeProjectId, onBack, onSavePhoto, onDeletePhoto,
            annotationSets, help, onSaveAnnotations
        )
        // Returning here skips the list and both dialogs while photos are shown.
        return
    }

    LazyColumn(Modifier.fillMaxSize().padding(16.dp)) {
        item {
            // ProjectsPageItem returns item content, which is invoked here with the LazyItemScope
            // as its receiver.
            ProjectsPageItem(
                onBack, projects, onSaveProject, onSetActive, showForm, editingProjectId, formName,
                formPromovente, formUbicacion, formMunicipio, formEstado, formTipo, formFolio,
                formResponsable, formObservaciones, logoBitmap, pickLogoLauncher, logoUploading,
                logoDeleteConfirm, logoStatus, context, logoVersion, activeProjectId
            ).invoke(this)
        }
        // While the form is open only the form shows (see ProjectsPageItem).
        if (!showForm.value) {
            items(projects, key = { it.id }) { project ->
                Card(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                    // The card is an object whose Content() is drawn inside its own scope through
                    // with(card).
                    val card = ProjectCardContent(
                        project, waypoints, tracks, polygons, photos, viewingPhotosForProjectId,
                        activeProjectId, onSetActive, context, projects, reportDialogForProjectId,
                        editingProjectId, formName, formPromovente, formUbicacion, formMunicipio,
                        formEstado, formTipo, formObservaciones, formFolio, formResponsable, showForm,
                        exportStatusByProject, reportProgress, reportStatusByProject, projectDeleteConfirmId
                    )
                    with(card) { Content() }
                }
            }
        }
    }

    // A stale id matches no project and shows nothing. The holder is cleared before
    // onDeleteProject runs, so the dialog closes even if the deletion changes the list.
    projects.firstOrNull { it.id == projectDeleteConfirmId.value }?.let { project ->
        AlertDialog(
            onDismissRequest = { projectDeleteConfirmId.value = null },
            title = { Text("Eliminar proyecto") },
            text = {
                Text(
                    "¿Eliminar el proyecto \"${project.name}\"? Sus waypoints, tracks, polígonos y " +
                        "fotos no se borran; quedan sin proyecto."
                )
            },
            confirmButton = {
                Button(onClick = {
                    projectDeleteConfirmId.value = null
                    onDeleteProject(project.id)
                }) { Text("Eliminar") }
            },
            dismissButton = {
                OutlinedButton(onClick = { projectDeleteConfirmId.value = null }) { Text("Cancelar") }
            }
        )
    }

    // The report only sees photos whose projectId equals this project's id.
    projects.firstOrNull { it.id == reportDialogForProjectId.value }?.let { project ->
        ReportDialog(
            project, photos.filter { it.projectId == project.id }, annotationSets, reportProgress,
            reportStatusByProject
        ) { reportDialogForProjectId.value = null }
    }
}
